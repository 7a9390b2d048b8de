package com.vallevel.api.contactsimport;

/**
 * A contacts account of the device as the contacts-import API shows it.
 */
public interface Account {
    boolean getIsReadWrite();

    int getAuthorities();

    String getAccountDisplayName();

    String getAccountName();

    String getAccountType();

    boolean isSim();

    boolean isDefault();

    long getContactCount();

    boolean isSlave();

    boolean isSimVirtualProvider();
}
