package com.vallevel.service.userdirectory;

/**
 * Namespace for the per-table contract classes below.
 */
public class UserDirectoryTables {
}
