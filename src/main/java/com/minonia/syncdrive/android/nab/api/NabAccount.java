package com.minonia.syncdrive.android.nab.api;

import java.io.Serializable;

/**
 * A contacts account of the device and whether it is synchronized with the NAB.
 */
public class NabAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String accountDisplayName;
    private final String accountName;
    private final String accountType;
    private final boolean isDefault;
    private final boolean readWrite;
    private final boolean synced;
    private final int syncedCount;

    public NabAccount(String accountDisplayName, String accountName, String accountType, boolean isDefault,
            boolean readWrite, boolean synced) {
        this.accountDisplayName = accountDisplayName;
        this.accountName = accountName;
        this.accountType = accountType;
        this.isDefault = isDefault;
        this.readWrite = readWrite;
        this.synced = synced;
        this.syncedCount = -1;
    }

    /**
     * An account with the number of its items in the last sync.
     */
    public NabAccount(String accountDisplayName, String accountName, String accountType, boolean isDefault,
            boolean readWrite, boolean synced, int syncedCount) {
        this.accountDisplayName = accountDisplayName;
        this.accountName = accountName;
        this.accountType = accountType;
        this.isDefault = isDefault;
        this.readWrite = readWrite;
        this.synced = synced;
        this.syncedCount = syncedCount;
    }

    public String getAccountDisplayName() {
        return accountDisplayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isReadWrite() {
        return readWrite;
    }

    /**
     * Items of this account in the last sync; -1 when not known.
     */
    public int getSyncedCount() {
        return syncedCount;
    }

    public boolean isSynced() {
        return synced;
    }

    @Override
    public String toString() {
        return "NabAccount[" + accountName + "/" + accountType + ", default=" + isDefault + ", synced=" + synced + "]";
    }
}
