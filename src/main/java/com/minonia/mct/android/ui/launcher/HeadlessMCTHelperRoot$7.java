/*
 * Listens for content progress with a narrow effect. start sends event 17 with no detail values
 * and complete writes a debug line. The per-file, update and error callbacks have empty bodies, so
 * progress values and errors reaching this listener have no effect.
 */
package com.minonia.mct.android.ui.launcher;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

class HeadlessMCTHelperRoot$7
  implements ContentProgress
{
  final HeadlessMCTHelperRoot root;
  
  HeadlessMCTHelperRoot$7(HeadlessMCTHelperRoot root)
  {
    this.root = root;
  }
  
  @Override
  public final void complete()
  {
    root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "complete()");
  }
  
  @Override
  public final void error(Exception exception) {}
  
  @Override
  public final void fileCompleted(String fileName, ProgressInfo progressInfo) {}
  
  @Override
  public final void fileError(String fileName, Exception exception) {}
  
  @Override
  public final void fileUpdate(String fileName, long bytes) {}
  
  @Override
  public final void start()
  {
    MctUpdateBroadcast.buildAndSendEvent(root.context, 17, null, null, null);
  }
  
  @Override
  public final void update(ProgressInfo progressInfo) {}
}
