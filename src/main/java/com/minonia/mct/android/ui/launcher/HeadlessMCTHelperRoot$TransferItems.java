/*
 * Holds one category's item count and total byte size. HeadlessMCTHelperRoot$2 sums these values
 * across the helper's category map to compute the transfer totals and check the space needed.
 */
package com.minonia.mct.android.ui.launcher;

public class HeadlessMCTHelperRoot$TransferItems
{
  final HeadlessMCTHelperRoot root;
  private String categoryName = "";
  protected long sizeInBytes = 0L;
  protected long count = 0L;
  
  public HeadlessMCTHelperRoot$TransferItems(HeadlessMCTHelperRoot root, String categoryName, long count, long sizeInBytes)
  {
    this.root = root;
    this.categoryName = categoryName;
    this.sizeInBytes = sizeInBytes;
    this.count = count;
  }
  
  /**
   * Both limits are inclusive and both must hold: an entry of 3 items and 100 bytes fits (3, 100)
   * but not (2, 100).
   */
  public final boolean fitsWithin(long maxCount, long maxSizeInBytes)
  {
    return (sizeInBytes <= maxSizeInBytes) && (count <= maxCount);
  }
  
  public final long getCount()
  {
    return count;
  }
  
  public final long getSizeInBytes()
  {
    return sizeInBytes;
  }
  
  public final void setSizeInBytes(long sizeInBytes)
  {
    this.sizeInBytes = sizeInBytes;
  }
}
