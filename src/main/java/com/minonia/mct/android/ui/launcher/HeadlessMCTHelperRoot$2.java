/*
 * Starts a transfer in the background once pairing is done. Unless the helper is in target mode,
 * it first creates the storage repository, deleting any existing one when the extra label is
 * "cloud". It then adds up the size and count of every category entry and reads the free space of
 * the storage folder. If the space is short it reports event 30; otherwise it broadcasts launcher
 * event 22 with the totals and asks the service interface to begin the transfer. A repository
 * failure skips all later steps, while a RemoteException during the transfer steps is only logged.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.os.StatFs;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;

import java.util.Iterator;
import java.util.Map;

class HeadlessMCTHelperRoot$2
  implements Runnable
{
  final HeadlessMCTHelperRoot root;
  final int partialTransfer;
  final RemoteStorageManager storageManager;
  
  HeadlessMCTHelperRoot$2(HeadlessMCTHelperRoot root, RemoteStorageManager storageManager, int partialTransfer)
  {
    this.root = root;
    this.storageManager = storageManager;
    this.partialTransfer = partialTransfer;
  }
  
  @Override
  public void run()
  {
    try
    {
      // Target mode skips the repository steps, so only the sending side creates (and for cloud,
      // first deletes) a repository.
      if (!root.targetMode)
      {
        if ("cloud".contentEquals(root.extraLabel))
        {
          root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Deleting existing Repository on the cloud");
          storageManager.deleteRepository();
          root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Creating a new Repository on the cloud");
        }
        storageManager.createRepository();
        root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, storageManager.toString());
      }
      try
      {
        // This stays null unless the transfer type is "p2p"; the free space is then read from the
        // helper's storage folder.
        String storagePath = null;
        // The path passed to beginTransfer is the storage folder for p2p and null for any other
        // type; events 28 and 29 tell listeners which branch was taken.
        if (root.transferType.contentEquals("p2p"))
        {
          root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "transfer mode is p2p");
          storagePath = root.getStorageDir().getAbsolutePath();
          MctUpdateBroadcast.sendEvent(root.context, 28);
        }
        else
        {
          MctUpdateBroadcast.sendEvent(root.context, 29);
        }
        long selectedBytes = 0L;
        long availableBytes = 0L;
        Iterator<Map.Entry<String, HeadlessMCTHelperRoot$TransferItems>> iterator = root.transferItemsByCategory.entrySet().iterator();
        int selectedItems = 0;
        // Sums bytes and item counts over all categories; an empty map leaves both totals at zero.
        while (iterator.hasNext())
        {
          Map.Entry<String, HeadlessMCTHelperRoot$TransferItems> entry = iterator.next();
          selectedBytes += entry.getValue().getSizeInBytes();
          selectedItems = (int)(selectedItems + entry.getValue().getCount());
        }
        try
        {
          // Both branches measure the same storage folder, because a null storagePath falls back
          // to getStorageDir().
          StatFs statFs = new StatFs(storagePath != null ? storagePath : root.getStorageDir().getAbsolutePath());
          // The long getters exist from API 18; the older int getters are widened to long before
          // multiplying so the product cannot overflow int.
          if (Build.VERSION.SDK_INT >= 18) {
            availableBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
          } else {
            availableBytes = (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
          }
        }
        catch (Exception e)
        {
          root.logger.error(HeadlessMCTHelperRoot.LOG_TAG, "Failed to get available space");
          e.printStackTrace();
        }
        // If StatFs failed, availableBytes is still 0, so remainingBytes is at most zero and the
        // short-space branch is taken.
        long remainingBytes = availableBytes - selectedBytes;
        root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "Available Space: " + availableBytes);
        root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "Total Selected Items Size: " + selectedBytes);
        // Requires more than 1024 bytes to spare. For example, 5000 available minus 4500 selected
        // leaves 500, so event 30 is sent with "4500".
        if (remainingBytes <= 1024L)
        {
          MctUpdateBroadcast.sendEvent(root.context, 30, String.valueOf(selectedBytes));
        }
        else
        {
          Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
          intent.putExtra("LAUNCHER_DC_EVENT_ID", 22);
          intent.putExtra("partial_transfer", partialTransfer);
          intent.putExtra("selected_bytes", selectedBytes);
          intent.putExtra("selected_items", selectedItems);
          MCTBroadcastManager.getInstance(root.context);
          MCTBroadcastManager.sendBroadcast(intent);
          root.serviceInterface.beginTransfer(storagePath, "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE", 5120, root.targetMode, false);
          // With no categories selected nothing will report progress, so the helper sets progress
          // to 100 and sends event 21 at once.
          if (root.transferItemsByCategory.size() <= 0)
          {
            root.updateProgress(100);
            MctUpdateBroadcast.sendEvent(root.context, 21);
          }
        }
      }
      catch (RemoteException e)
      {
        root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Could not start transfer");
      }
    }
    catch (RemoteStorageManager.RemoteStorageManagerException e)
    {
      root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Could not create repository");
    }
  }
}
