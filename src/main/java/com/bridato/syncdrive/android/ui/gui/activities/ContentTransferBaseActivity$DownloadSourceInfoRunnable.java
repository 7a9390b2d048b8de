/*
 * Fetches the peer's source-information JSON through the activity's transfer service and publishes
 * the parsed result in the static ContentTransferBaseActivity.sourceInfo. When the service is
 * null, the reply is null or empty, or parsing throws, the field receives an empty SourceInfo
 * instead. Readers therefore get an object, never null, once this has run. Fetch results are
 * written to both the log and the special log.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.p2p.events.SourceInfo;

import org.json.JSONObject;

class ContentTransferBaseActivity$DownloadSourceInfoRunnable implements Runnable {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$DownloadSourceInfoRunnable(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void run() {
        try {
            // The default empty object is what gets published whenever the fetch or parse below
            // does not replace it.
            SourceInfo sourceInfo = new SourceInfo();
            String siJSONString = null;

            try {
                if (this.activity.transferService != null) {
                    this.activity.mLog.info(ContentTransferBaseActivity.LOG_TAG, "downloadSourceInfo: SOURCE-INFO-DATA: (retrieving)", new Object[0]);
                    // fetchSourceInfo blocks this thread with 2000 as its argument, so this
                    // runnable belongs off the UI thread.
                    siJSONString = this.activity.transferService.fetchSourceInfo(2000);
                    if (siJSONString == null || siJSONString.isEmpty()) {
                        this.activity.mLog.info(ContentTransferBaseActivity.LOG_TAG, "downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null!: ", new Object[0]);
                        this.activity.writeSpecialLog("downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null");
                    } else {
                        this.activity.mLog.info(ContentTransferBaseActivity.LOG_TAG, "downloadSourceInfo: SOURCE-INFO-DATA: %s", siJSONString);
                        this.activity.writeSpecialLog("downloadSourceInfo: SOURCE-INFO-DATA=" + siJSONString);
                        sourceInfo = new SourceInfo(new JSONObject(siJSONString));
                    }
                }
            } catch (Exception e) {
                // Fetch or JSON errors are logged here and do not prevent the assignment below,
                // which then publishes the default empty object.
                this.activity.mLog.info(ContentTransferBaseActivity.LOG_TAG, "ERROR (exception1), downloadSourceInfo()", e, new Object[0]);
                e.printStackTrace();
            }
            // The field is static, so a result from one activity instance is visible to every
            // other one and replaces any earlier value.
            ContentTransferBaseActivity.sourceInfo = sourceInfo;
        } catch (Exception e2) {
            // Reached only if constructing the default SourceInfo itself throws. In that case
            // sourceInfo keeps its previous value.
            this.activity.mLog.info(ContentTransferBaseActivity.LOG_TAG, "downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null!: ", new Object[0]);
            e2.printStackTrace();
        }
    }
}
