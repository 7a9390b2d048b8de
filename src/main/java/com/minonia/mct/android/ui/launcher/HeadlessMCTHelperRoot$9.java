package com.minonia.mct.android.ui.launcher;

import android.content.Intent;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.TransferableCategory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the set of transfer items from the selected categories and then runs the transfer. It
 * returns early if a transfer is already running, or if the user must pick the content on screen.
 */
class HeadlessMCTHelperRoot$9
  implements Runnable
{
  final HeadlessMCTHelperRoot root;
  final int startId;
  
  HeadlessMCTHelperRoot$9(HeadlessMCTHelperRoot root, int startId)
  {
    this.root = root;
    this.startId = startId;
  }
  
  @Override
  public void run()
  {
    if (root.isTransferRunning())
    {
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Start Transfer::Transfer is already running, returning");
      return;
    }
    Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
    intent.putExtra("LAUNCHER_DC_EVENT_ID", 22);
    MCTBroadcastManager.getInstance(root.context);
    MCTBroadcastManager.sendBroadcast(intent);
    // In "show" mode the selection screen decides the categories, so no selection is applied here.
    if ((root.categoryMode != null) && (root.categoryMode.contentEquals("show")))
    {
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Sending the broadcast to show content selection screen");
      Intent selectionIntent = new Intent("com.minonia.mct.android.ui.show_content_selection");
      MCTBroadcastManager.getInstance(root.context);
      MCTBroadcastManager.sendBroadcast(selectionIntent);
      return;
    }
    root.contentTransfer.setCategorySelection("contacts.sync", root.isCategorySelected("contacts.sync"), root.getCategoryOption("contacts.sync"));
    root.contentTransfer.setCategorySelection("calllogs.sync", root.isCategorySelected("calllogs.sync"), root.getCategoryOption("calllogs.sync"));
    // SMS and MMS have no selection of their own. Both follow the "messages.sync" choice.
    root.contentTransfer.setCategorySelection("sms.sync", root.isCategorySelected("messages.sync"), root.getCategoryOption("messages.sync"));
    root.contentTransfer.setCategorySelection("mms.sync", root.isCategorySelected("messages.sync"), root.getCategoryOption("messages.sync"));
    root.contentTransfer.setCategorySelection("messages.sync", root.isCategorySelected("messages.sync"), root.getCategoryOption("messages.sync"));
    root.contentTransfer.setCategorySelection("settings.sync", root.isCategorySelected("settings.sync"), root.getCategoryOption("settings.sync"));
    List<TransferableCategory> categories = root.contentTransfer.getTransferableCategories(root.allTimespanDays, false);
    // Both maps are rebuilt from scratch on every call, so results from earlier runs never carry
    // over.
    root.transferItemsByCategory.clear();
    root.restoreDetails.clearCategories();
    Iterator<TransferableCategory> categoryIterator = categories.iterator();
    while (categoryIterator.hasNext())
    {
      TransferableCategory category = categoryIterator.next();
      root.contentTransfer.setCategorySelection(category.getName(), root.isCategorySelected(category.getName()), root.getCategoryOption(category.getName()));
      if (root.isCategorySelected(category.getName()))
      {
        root.transferItemsByCategory.put(category.getName(), new HeadlessMCTHelperRoot$TransferItems(root, category.getName(), category.getCount(), category.getSizeInBytes()));
        ItemCategory itemCategory = new ItemCategory(category.getName(), category.getCount(), 0, 0, category.getSizeInBytes(), 0L);
        root.restoreDetails.addCategory(category.getName(), itemCategory);
      }
    }
    root.onTransferItemsPrepared();
    // When an inventory is present, its real item counts and sizes replace the category totals for
    // any selected category with at least one item.
    if (root.itemCollection != null)
    {
      root.itemCollection.getItemCount();
      String[] inventoryCategories = root.itemCollection.getCategories();
      for (int i = 0; i < inventoryCategories.length; i++)
      {
        HashMap<String, Item> items = root.itemCollection.getItems(inventoryCategories[i]);
        if (items != null)
        {
          long size = 0L;
          int count = 0;
          Iterator<Map.Entry<String, Item>> itemIterator = items.entrySet().iterator();
          while (itemIterator.hasNext())
          {
            Map.Entry<String, Item> entry = itemIterator.next();
            size += entry.getValue().getSize();
            count++;
          }
          if ((count > 0) && (root.isCategorySelected(inventoryCategories[i]))) {
            root.transferItemsByCategory.put(inventoryCategories[i], new HeadlessMCTHelperRoot$TransferItems(root, inventoryCategories[i], count, size));
          }
        }
      }
      Iterator<Map.Entry<String, HeadlessMCTHelperRoot$TransferItems>> transferIterator = root.transferItemsByCategory.entrySet().iterator();
      while (transferIterator.hasNext())
      {
        Map.Entry<String, HeadlessMCTHelperRoot$TransferItems> entry = transferIterator.next();
        root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Will transfer Category = " + (String)entry.getKey() + ", Files = " + entry.getValue().getCount());
      }
    }
    root.executeTransfer(startId);
  }
}
