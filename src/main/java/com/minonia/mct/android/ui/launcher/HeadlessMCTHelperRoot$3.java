package com.minonia.mct.android.ui.launcher;

import android.os.RemoteException;

/**
 * Runnable for a partial transfer. It requests the inventory for the given categories and hides
 * the ones flagged ":1".
 */
class HeadlessMCTHelperRoot$3
  implements Runnable
{
  final HeadlessMCTHelperRoot root;
  final String categories;
  
  HeadlessMCTHelperRoot$3(HeadlessMCTHelperRoot root, String categories)
  {
    this.root = root;
    this.categories = categories;
  }
  
  @Override
  public void run()
  {
    String storagePath = null;
    try
    {
      if (root.transferType.contentEquals("p2p"))
      {
        root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "transfer mode is p2p");
        storagePath = root.getStorageDir().getAbsolutePath();
      }
      root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "Partial Transfer - 1");
      // For non-p2p types the storage path passed here is null.
      root.serviceInterface.getItemsFromUserInventory(categories, 40000, storagePath, 100000, true);
      root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "Partial Transfer - 2");
      boolean retrieved = root.serviceInterface.isInventoryRetrieved();
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "mServiceInterface.getItemsFromUserInventory(), retrieved: %b", new Object[] { Boolean.valueOf(retrieved) });
      // The categories string is ';'-separated entries. For example "photos:1;music:0" becomes the
      // hide filter "photos:all;".
      String[] entries = categories.split(";");
      int count = entries.length;
      String partialCategories = "";
      // Categories marked ":1" are hidden with all their content
      for (int i = 0; i < count; i++)
      {
        String entry = entries[i];
        if (entry.contains(":1")) {
          partialCategories = partialCategories + entry.replace(":1", ":all") + ";";
        }
      }
      // The filter is applied even when the inventory is not yet retrieved, so it is already in
      // place when the pending transfer starts later.
      root.applyCategoryFilter("hide", partialCategories);
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "partial transfer cat:%s", new Object[] { partialCategories });
      if (retrieved)
      {
        root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Media retrieved starting transfer");
        root.startTransfer(1);
        return;
      }
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Media not retrieved will start partial transfer once inventory arrives");
    }
    catch (RemoteException e)
    {
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "ERROR: getItemsFromUserInventory()", e, new Object[0]);
      return;
    }
    catch (Exception e)
    {
      root.logger.error(HeadlessMCTHelperRoot.LOG_TAG, "ERROR: getItemsFromUserInventory():", e.toString());
    }
  }
}
