/*
 * Button handler for the OTG-disconnected alert. It reaches the activity through the enclosing
 * runnable and calls exitActivity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class ContentTransferBaseActivity$OtgDisconnectedAlertRunnable$ExitActivityListener
  implements DialogInterface.OnClickListener
{
  /**
   * Holds the runnable that built the alert, because the activity is reached only through its
   * activity field.
   */
  final ContentTransferBaseActivity$OtgDisconnectedAlertRunnable outer;

  ContentTransferBaseActivity$OtgDisconnectedAlertRunnable$ExitActivityListener(ContentTransferBaseActivity$OtgDisconnectedAlertRunnable outer)
  {
    this.outer = outer;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.outer.activity.exitActivity();
  }
}
