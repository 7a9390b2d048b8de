package com.minonia.syncdrive.android.nab.api;

/**
 * Progress of a contacts import: the total, the position of the item imported and its name.
 */
public interface IContactsImportProgressListener {
    void onImportProgress(long total, Long position, String displayName);
}
