/*
 * Fetches media from an OTG device through the content transfer object, using a flag read from
 * resources. On success it calls onMediaRetrieved and starts a follow-up thread; otherwise it
 * sends event 17. It then logs whether media was retrieved and how long it took. A null content
 * transfer object skips the fetch and logs false without sending an event, and any exception is
 * only logged.
 */
package com.minonia.mct.android.ui.launcher;

import com.bridato.syncdrive.android.launcher.R$bool;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;

class HeadlessMCTHelperRoot$4
  implements Runnable
{
  final HeadlessMCTHelperRoot root;
  
  HeadlessMCTHelperRoot$4(HeadlessMCTHelperRoot root)
  {
    this.root = root;
  }
  
  @Override
  public void run()
  {
    boolean otgMediaFlag = root.application.getResources().getBoolean(R$bool.otg_media_flag);
    long startTime = System.currentTimeMillis();
    try
    {
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "mMobileContentTransfer.getOTGMedia()");
      boolean retrieved;
      if (root.contentTransfer != null)
      {
        root.contentTransfer.getOTGMedia(otgMediaFlag);
        retrieved = root.contentTransfer.isOTGContentRetrieved();
        // The retrieval result is read right after getOTGMedia returns, so that call must have
        // finished its work before this check.
        if (true == retrieved)
        {
          root.onMediaRetrieved();
          new Thread(new HeadlessMCTHelperRoot$4$1(this)).start();
        }
        else
        {
          MctUpdateBroadcast.sendEvent(root.context, 17);
        }
      }
      else
      {
        retrieved = false;
      }
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "mServiceInterface.getMedia(), retrieved: %b, t: %d", new Object[] { Boolean.valueOf(retrieved), Long.valueOf(System.currentTimeMillis() - startTime) });
      return;
    }
    catch (Exception e)
    {
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "ERROR: isOTGContentRetrieved()", e, new Object[0]);
    }
  }
}
