/*
 * Declares what a content transfer engine offers: binding to and setting up the transfer service,
 * listing, selecting and enabling categories, collecting items and data with ContentProgress
 * reports, starting, cancelling and stopping transfers, checking an OTG device, and reading
 * progress, usage, item and failure information. Binding is asynchronous: bindService returns
 * nothing and delivers the connection through ServiceConnectionListener.
 */
package com.minonia.mct.sdk.interfaces;

import android.content.Context;
import android.content.ServiceConnection;

import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.util.List;
import java.util.Map;

public interface MobileContentTransfer {
    /**
     * Collects the items of one category type and reports through the given ContentProgress; every
     * ContentProgress event has a default, so a listener may override only the events it needs.
     */
    ItemCollection getItemCollection(String categoryType, ContentProgress callback);
    DataCollection getDataCollection(ContentProgress callback);

    List<TransferableCategory> getCategories(int objectCount, boolean scanNow);

    /**
     * The bound service is handed back through the listener's onServiceConnected.
     */
    void bindService(Context context, ServiceConnectionListener connectionListener);
    /**
     * Takes the string-keyed storages, the output stream factory, the routers, several boolean
     * switches and the category names in one call; the declared IllegalArgumentException signals
     * rejected arguments.
     */
    void initialize(Context context, Log logger, Map<String, RemoteStorageManager> storageMap, FileOutputStreamFactory fileOutputStreamFactory,
                    String destStorageType, RoutersList routers,
                    boolean removeData, boolean clearExistingData, boolean secureConnection, boolean enableCaching,
                    boolean enableInventory, List<String> categories) throws IllegalArgumentException;

    void setCategoryStatus(String category, boolean pending, int timespan);

    /** Starts (or not) the iOS OTG backup of the phone on the USB cable. */
    void doIosOtgBackup(boolean backupRequested);

    /** Transfer to a destination with the selected categories (null: all); returns the pending categories. */
    int startTransfer(String destination, boolean targetMode, int ageOutDays, List<String> categories);

    void startP2pTransfer();

    /** Marks a category to transfer (or not) for the given days; as setCategoryStatus. */
    void selectCategory(String category, boolean selected, int days);

    void setCategoryEnabled(String category, boolean enabled, int days);

    /** Extraction progress, 0 to 100. */
    int getExtractionProgress();

    void cancelTransfer();

    void stopTransfer();

    int getInventoryProgress();

    boolean isOtgDevicePresent();
    boolean isOtgDeviceReady();
    boolean waitForOtgIdle();

    void setDestination(String storageType);

    /**
     * Declares the storage interface's checked exception, so callers must handle
     * RemoteStorageManagerException.
     */
    UsageInfo getUsageInfo(String storageType) throws RemoteStorageManager.RemoteStorageManagerException;

    void stop();
    Map<String, Item> getItemMap();
    List<ItemCategory> getCategoryList();
    List<ItemCategory> getSupportedCategories();
    /**
     * Failed items are grouped in lists under string keys.
     */
    Map<String, List<Item>> getFailedItems();

    int getItemsToTryCount();

    void forgetWhitelistedNetworks();

    /**
     * Receives the ServiceConnection along with the remote interface, so the caller keeps what
     * Context.unbindService needs later.
     */
    public interface ServiceConnectionListener {
        void onServiceConnected(ServiceConnection serviceConnection, TransferServiceRemoteInterface remoteInterface);
    }
}
