package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Calls transferService.stop() off the UI thread. A null service is ignored and errors are only
 * logged.
 */
class AbstractTransferInProgressActivity$4
  implements Runnable
{
  AbstractTransferInProgressActivity activity;
  
  public void run()
  {
    try
    {
      if (activity.transferService != null)
      {
    	  activity.transferService.stop();
        return;
      }
    }
    catch (Exception e)
    {
      activity.mLog.error(ContentTransferBaseActivity.LOG_TAG, "ERROR pauseTransfer()");
    }
  }
}
