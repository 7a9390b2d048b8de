package com.minonia.mct.android.ui.launcher;

/**
 * Measures bandwidth and then selects all categories with no timespan limit.
 */
class HeadlessMCTHelperRoot$5
  implements Runnable
{
  final HeadlessMCTHelperRoot root;
  
  HeadlessMCTHelperRoot$5(HeadlessMCTHelperRoot root)
  {
    this.root = root;
  }
  
  @Override
  public void run()
  {
    root.testBandwidth(new int[] { 2097152 });
    root.allCategories = true;
    root.allTimespanDays = -1;
  }
}
