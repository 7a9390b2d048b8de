package com.minonia.syncdrive.android.nab.vox;

/**
 * Account file path kept until the SDK can apply it (see SdkAccess.initApp).
 */
class NabDefAccountServiceState {

    private String filePath;
    private boolean ready;

    synchronized void setState(String filePath, boolean ready) {
        this.filePath = filePath;
        this.ready = ready;
    }

    synchronized boolean isReady() {
        return ready;
    }

    synchronized String getFilePath() {
        return filePath;
    }
}
