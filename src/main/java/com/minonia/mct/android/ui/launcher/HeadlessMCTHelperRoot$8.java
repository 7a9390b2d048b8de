package com.minonia.mct.android.ui.launcher;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.p2p.containers.RestoreDetails;

/**
 * Broadcasts event 23 with the restore details once the inventory contents are complete.
 */
class HeadlessMCTHelperRoot$8
  implements Runnable
{
  final HeadlessMCTHelperRoot root;
  final RestoreDetails details;
  
  HeadlessMCTHelperRoot$8(HeadlessMCTHelperRoot root, RestoreDetails details)
  {
    this.root = root;
    this.details = details;
  }
  
  @Override
  public void run()
  {
    MctUpdateBroadcast.buildAndSendEvent(root.context, 23, details, null, "Inventory Contents Complete");
    root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Sent broadcast Inventory Contents Complete");
  }
}
