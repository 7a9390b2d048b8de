package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.NabErrors;

import java.io.Serializable;
import java.util.List;

/**
 * What is known of the last contact synchronization and of the contacts stored on the server.
 */
public class NabSyncInformations implements Serializable {

    private static final long serialVersionUID = 1L;

    private long lastSyncSuccessTime;
    private int lastSyncNewContacts;
    private int totalSyncedCount;
    private List<NabAccount> listNabAccount;
    private NabErrors lastSyncStatus;
    private int totalServerCount;
    private int totalContactCountToRestore;
    private int pendingCount;

    public long getLastSyncSuccessTime() {
        return lastSyncSuccessTime;
    }

    public void setLastSyncSuccessTime(long lastSyncSuccessTime) {
        this.lastSyncSuccessTime = lastSyncSuccessTime;
    }

    public int getLastSyncNewContacts() {
        return lastSyncNewContacts;
    }

    public void setLastSyncNewContacts(int lastSyncNewContacts) {
        this.lastSyncNewContacts = lastSyncNewContacts;
    }

    public int getTotalSyncedCount() {
        return totalSyncedCount;
    }

    public void setTotalSyncedCount(int totalSyncedCount) {
        this.totalSyncedCount = totalSyncedCount;
    }

    public List<NabAccount> getListNabAccount() {
        return listNabAccount;
    }

    public void setListNabAccount(List<NabAccount> listNabAccount) {
        this.listNabAccount = listNabAccount;
    }

    public NabErrors getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(NabErrors lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    public int getTotalServerCount() {
        return totalServerCount;
    }

    public void setTotalServerCount(int totalServerCount) {
        this.totalServerCount = totalServerCount;
    }

    public int getTotalContactCountToRestore() {
        return totalContactCountToRestore;
    }

    public void setTotalContactCountToRestore(int totalContactCountToRestore) {
        this.totalContactCountToRestore = totalContactCountToRestore;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }
}
