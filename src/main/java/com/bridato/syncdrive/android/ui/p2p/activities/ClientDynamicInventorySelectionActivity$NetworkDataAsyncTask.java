/*
 * Runs setRemoteDataCollection off the UI thread; continueTransferAfterContentRetrieved starts it
 * once the size check passes and neither waits for it nor reads its result.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.AsyncTask;

class ClientDynamicInventorySelectionActivity$NetworkDataAsyncTask extends AsyncTask {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$NetworkDataAsyncTask(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        this.activity.setRemoteDataCollection();
        return null;
    }
}
