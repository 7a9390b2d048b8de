package com.minonia.mct.android.ui.launcher;

import android.os.AsyncTask;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.containers.ItemCollection;

/**
 * Scans local content in the background for p2p. The pre and post steps broadcast start (34) and
 * finish (6) and set partial progress to 0 and 100.
 */
class HeadlessMCTHelperRoot$6
  extends AsyncTask<Void, Void, ItemCollection>
{
  final HeadlessMCTHelperRoot root;
  
  HeadlessMCTHelperRoot$6(HeadlessMCTHelperRoot root)
  {
    this.root = root;
  }
  
  @Override
  protected ItemCollection doInBackground(Void... params)
  {
    root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "CONTENT-SCAN: Content scanning is Starting");
    // fullContentScan decides whether this is a full scan or a quicker one.
    return root.contentTransfer.scanContent("p2p", root.fullContentScan);
  }
  
  @Override
  protected void onPostExecute(ItemCollection collection)
  {
    // The gathering flag is cleared first, so a new scan can be started even if the logging below
    // throws.
    root.gatheringContent.set(false);
    int itemCount;
    if (collection == null) {
      // -1 in the log marks a failed scan, as distinct from an empty one.
      itemCount = -1;
    } else {
      itemCount = collection.getItemCount();
    }
    root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "CONTENT-SCAN: PostExecute: invItms=%d", new Object[] { Integer.valueOf(itemCount) });
    if (collection != null) {
      root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "CONTENT-SCAN: PostExecute: headerInventory=%s, standardItems=%s", new Object[] { collection.getHeaderInventory(), collection.getStandardItems() });
    } else {
      root.logger.error(HeadlessMCTHelperRoot.LOG_TAG, "ERROR: can't populate inventory");
    }
    root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "CONTENT-SCAN: Content scanning is Finished, time=%d sec", new Object[] { Long.valueOf((System.currentTimeMillis() - root.scanStartTime) / 1000L) });
    // Completion is reported even when the scan returned null, so listeners must check the
    // inventory themselves.
    Mct.getInstance().setPartialProgress(100);
    MctUpdateBroadcast.sendEvent(root.context, 6);
  }
  
  @Override
  protected void onPreExecute()
  {
    root.scanStartTime = System.currentTimeMillis();
    root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "CONTENT-SCAN: Content scanning is about to start");
    Mct.getInstance().setPartialProgress(0);
    MctUpdateBroadcast.sendEvent(root.context, 34);
  }
}
