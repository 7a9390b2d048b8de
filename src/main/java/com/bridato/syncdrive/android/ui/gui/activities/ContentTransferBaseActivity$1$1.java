package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

/**
 * Dismiss handler for the OTG-disconnected alert. Pressing its button exits the activity.
 */
class ContentTransferBaseActivity$1$1
  implements DialogInterface.OnClickListener
{
  final ContentTransferBaseActivity$1 outer;

  ContentTransferBaseActivity$1$1(ContentTransferBaseActivity$1 outer)
  {
    this.outer = outer;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.outer.activity.exitActivity();
  }
}
