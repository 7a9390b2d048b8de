package com.vallevel.api.contactsimport;

/**
 * Result of a contacts import.
 */
public enum ContactsImportRetCode {
    OK,
    KO
}
