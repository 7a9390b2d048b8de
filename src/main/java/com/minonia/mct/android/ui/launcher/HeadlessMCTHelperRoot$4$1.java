package com.minonia.mct.android.ui.launcher;

/**
 * Runs after OTG media is retrieved. It measures bandwidth and then starts any partial transfer
 * that was waiting for the inventory.
 */
class HeadlessMCTHelperRoot$4$1
  implements Runnable
{
  final HeadlessMCTHelperRoot$4 owner;
  
  HeadlessMCTHelperRoot$4$1(HeadlessMCTHelperRoot$4 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void run()
  {
    owner.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "calling testBandwidth");
    owner.root.testBandwidth(new int[] { 2097152 });
    // -1 is the value used for allTimespanDays when no timespan limit is wanted.
    owner.root.allTimespanDays = -1;
    if (owner.root.partialTransferPending)
    {
      // The flag is cleared before starting, so a second arrival cannot start the transfer twice.
      owner.root.partialTransferPending = false;
      owner.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Inventory arrived, starting partial transfer");
      owner.root.startTransfer(1);
    }
  }
}
