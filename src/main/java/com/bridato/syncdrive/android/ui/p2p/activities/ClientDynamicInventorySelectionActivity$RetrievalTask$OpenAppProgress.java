/*
 * Posted while RetrievalTask waits for the responder folder on an Android OTG link; it updates or
 * shows the progress dialog with string bs formatted with the activity's appLabel.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class ClientDynamicInventorySelectionActivity$RetrievalTask$OpenAppProgress implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;

    ClientDynamicInventorySelectionActivity$RetrievalTask$OpenAppProgress(ClientDynamicInventorySelectionActivity$RetrievalTask clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.updateOrShowProgressDialog(this.parentTask.activity.getString(R.string.bs, this.parentTask.activity.appLabel));
    }
}
