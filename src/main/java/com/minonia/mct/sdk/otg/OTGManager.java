/*
 * Runs phone-to-phone transfer over a USB OTG cable as a singleton that also receives its own
 * MtpClient device events. For an iOS device, it binds an in-app service with the USB file
 * descriptor and follows the service's Messenger replies until the backup's Manifest database has
 * been checked. For other MTP devices, it finds the newest responder folder, drops action files
 * into it, sorts the files on every storage into category buckets, and polls timestamped .syn
 * status files for standard items, then hands both to the DB. The sending side writes those status
 * files into a local responder folder. Static flags such as ioBackupActive and deviceLinked tie
 * these background tasks to waitForIdle.
 */
package com.minonia.mct.sdk.otg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.iosotg.OTGiosDB;
import com.minonia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Registers itself as its own MtpClient listener, so device attach and detach events update the
 * single tracked usbDevice/mtpDevice pair kept here.
 */
public class OTGManager extends MtpClient implements MtpClient.Listener
{
	/**
	 * Set by getInstance or initialize and cleared by release; notifySourceModeStarted
	 * dereferences it directly, so it must exist before that call.
	 */
	private static OTGManager instance = null;
	/**
	 * Null when the instance came from getInstance() alone; sendProgressBroadcast, doIosOtgBackup,
	 * the backup service replies and scanStandardItems all use it, so initialize should supply a
	 * context first.
	 */
	Context context;
	/**
	 * Set only from the iOS backup exit thread, and only when the Manifest check succeeds; while
	 * true, isOtgDevicePresent and isOtgDeviceReady report true even after usbDevice was cleared.
	 */
	static boolean otgReady = false;
	/**
	 * Value that waitForIdle returns: true after a media scan added transferable items or after
	 * the iOS backup passed its encryption check; false after an encrypted or unreadable backup, a
	 * device removal or release.
	 */
	static boolean sourceModeActive = false;
	/**
	 * Set by addItem only when an item lands in a transferable list; OtgScanTask resets it before
	 * scanning and fills the DB only if it became true.
	 */
	static boolean itemsAdded = false;
	
	/**
	 * The keep-alive worker thread leaves its loop once this becomes true.
	 */
	static boolean backupStarted = false;
	/**
	 * True while an iOS backup or an MTP media scan is running; waitForIdle blocks until it and
	 * deviceLinked are both false, and progress entries carry state "1" instead of "0" while it is
	 * set.
	 */
	static boolean ioBackupActive = false;
	
	 /**
	  * Set when the MTP path starts its scans and cleared when the standard item scan finishes;
	  * the scan tasks keep mtpDevice only while it is true.
	  */
	 static boolean  deviceLinked = false;
	/**
	 * The three scanned flags are set by the media scan, but scanStandardItems also overwrites
	 * them from status states ("3" or "denied:") of the contacts, messages and calls categories.
	 */
	static boolean photosScanned = false;
    static boolean videosScanned = false;
    static boolean musicScanned = false;
    /**
     * Copied from doIosOtgBackup's argument; when true, scanStandardItems also collects the
     * app-shortcuts status file.
     */
    static boolean backupRequested = false;
    static boolean photosEncrypted = false;
    
    /**
     * Only one keep-alive thread is kept; deviceAdded interrupts the previous one before it starts
     * a new one.
     */
    static Thread workerThread = null;
	/**
	 * Cleared at the start of each backup or scan and filled by the scan tasks through
	 * populateOtgItems and populateOtgStandard; null if created via getInstance().
	 */
	DB database;
	
	// The OTG device handle
    UsbDevice usbDevice = null;
	// The MTP device interface
	MtpDevice mtpDevice = null;
	/**
	 * Local path of this phone's responder folder, ending in "/", so file names can be appended
	 * directly; while it is null, newStatusFilePath returns null and copyToSourceFolder does
	 * nothing.
	 */
	static String responderFolderPath = null;
    // working state vars
    int storageId = 0;
    /**
     * MTP handle of the highest-numbered responder folder found by findActiveResponderFolder, or
     * -1 when none was found; deleteStatusFile lists inside it.
     */
    int responderFolderHandle = 0;
    /**
     * Parent handle used to list status files and to send action files; set only once a fresh
     * responder-action file has appeared in the chosen folder.
     */
    int activeFolderHandle = 0;
    String activeFolderName = null;
    String activeFolderPath = null;
    MtpObjectInfo activeFolderInfo = null;
    
    /**
     * Returned by both getStatus and getLastError; written by the service exit reply, by the
     * Manifest check and by deviceRemoved.
     */
    int status = 0;
    boolean scanDone = false;
    
    /**
     * Semicolon-separated "category:count:state" entries, starting as a default list and replaced
     * by the source's standard-items status; it is the prefix of every progress broadcast.
     */
    String inventoryText = "";
    /**
     * Count of the contacts.sync entry in the standard status, used as the position of the
     * contacts pending item.
     */
    int scanPhase = 0;
    /**
     * Count of the contacts.sync.nonTransferrable entry; a value above zero adds a second contacts
     * pending item.
     */
    int scanCount = 0;
    
    /**
     * Count of the sms.sync entry, used as the position of the sms pending item.
     */
    int fileCounter = 0;
    /**
     * Count of the mms.sync entry, used as the position of the mms pending item.
     */
    int retryCount = 0;
    /**
     * Count of the mms.sync.attachments entry, used as the position of the attachments pending
     * item.
     */
    int lastError = 0;
    /**
     * Count of the calllogs.sync entry, used as the position of the call-log pending item.
     */
    int progressOffset = 0;
    /**
     * Count of the settings.sync entry, used as the position of the settings pending item.
     */
    int syncOffset = 0;
    /**
     * Count of the application_shortcuts.sync entry, used as the position of the shortcuts pending
     * item.
     */
    int indexCursor = 0;
    // item type buckets
    List<OTGMtpObjectInfo> videoItems = new ArrayList<>();
    List<OTGMtpObjectInfo> videoProtectedItems = new ArrayList<>();
    List<OTGMtpObjectInfo> photoItems = new ArrayList<>();
    List<OTGMtpObjectInfo> photoProtectedItems = new ArrayList<>();
    List<OTGMtpObjectInfo> musicItems = new ArrayList<>();
    List<OTGMtpObjectInfo> musicProtectedItems = new ArrayList<>();
    List<OTGMtpObjectInfo> documentItems = new ArrayList<>();
    List<OTGMtpObjectInfo> documentProtectedItems = new ArrayList<>();
    List<OTGMtpObjectInfo> otherItems = new ArrayList<>();
    List<OTGMtpObjectInfo> otherProtectedItems = new ArrayList<>();
    /**
     * Standard items (contacts, messages, calls, settings, shortcuts) rebuilt on every pass of
     * scanStandardItems and handed to populateOtgStandard when the scan returns 1.
     */
    List<OTGMtpObjectInfo> pendingItems = new ArrayList<>();
    
    /**
     * Set by startAction and cleared in OtgActionStartTask.onPostExecute, so it spans the whole
     * action-file write.
     */
    boolean actionRunning = false;
    
    // iOS otg backup
    static Thread statusThread = null;
                          	 
    // iOS otg backup service
    String backupPath = null;
    /**
     * Formatted by formatUuid, either from the USB serial when the device is opened or from the
     * service's device-id reply, which overrides the serial value.
     */
    String backupDeviceUuid = null;
    /**
     * Set and cleared by serviceConnection; doIosOtgBackup reuses the bound service instead of
     * binding again when both this and serviceMessenger are set.
     */
    boolean serviceBound = false;
    Messenger serviceMessenger = null;
    /**
     * Sent as replyTo with the scan request so the service's replies reach FromServiceHandler.
     */
    Messenger replyMessenger = null;
    boolean trustNeeded = false;

	/**
	 * Private so that instances come only through getInstance or initialize; the logger is stored
	 * in a static field, so a later instance replaces it for all callers.
	 */
	private OTGManager(Context context, Log logger,DB database){
		super(context);
		this.context = context;
		OTGManager.log = logger;
		this.database = database;
		responderFolderPath = null;
		// Without this registration, deviceAdded and deviceRemoved would never update the tracked
		// device.
		addListener(this); //register listener
		if (log!=null)log.debug("MCTSDK-OTG-OTGManager", "OTG: OTGManager: contruct()", new Object[]{new Exception()});
	}

    public static boolean isCreated()
    {
    	return instance!=null;
    }
    
   	/**
   	 * Returns the first attached device that isMtpDevice accepts, in the UsbManager map's
   	 * iteration order, or null when none matches; the manager instance is not needed for this.
   	 */
   	public static UsbDevice findOtgDevice(Context context)
   	{
   		//get a list of available devices
   		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
   		UsbDevice usbDevice = null;
   		// Stops at the first match, so with several MTP devices attached, which one is picked
   		// depends on the map order.
   		for (UsbDevice device : manager.getDeviceList().values()) {
   			if (device!=null)
   				if (true==isMtpDevice(device))
   				{
   					usbDevice = device;
   					break;
   				}
   		}
   		if (usbDevice == null) {
   			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "(isOTGDevicePluggedIn) Cannot find any available OTG device.");
   			return null;
   		} else {
   			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "(isOTGDevicePluggedIn) Found the device");
   		}
   	
   		return usbDevice;
   		
   	}
   	
    /**
     * Repeat calls are harmless: once instance is null the method only logs; close() runs before
     * the fields are cleared, and the static scan flags and item buckets are left as they are.
     */
    public final void release()
    {
        if (null == instance)
        {
            if (log!=null)log.debug("MCTSDK-OTG-OTGManager", "OTG: The OTGManager was already done() !!", new Object[]{new Exception()});
            return;
        }
        else
        {
            if (log!=null)log.debug("MCTSDK-OTG-OTGManager", "OTG: The OTGManager is done() !!", new Object[]{new Exception()});
        }

        close();

        // Free our instances
        instance = null;
        usbDevice = null;
        mtpDevice = null;
        sourceModeActive = false;
        otgReady = false;
    }
    
    //Provide access to the single instance
    public static OTGManager getInstance()
    {
    	// Without an earlier initialize, this builds an instance with null context, logger and
    	// database, so calls that need them should come after initialize.
    	if(instance == null)
    	{
    	    instance = new OTGManager(null,null,null);
    	}
		return instance;
	}
	
    /**
     * The first call builds the instance; later calls replace only the arguments that are
     * non-null, so passing null keeps the previous context, logger or database.
     */
    public static OTGManager initialize(final Context context, final Log log, DB database)
    {
        if (null == instance)
        {
            instance = new OTGManager(context, log, database);
        }
        else
        {
        	
                if (null != context)
                    instance.context = context;
                if (null != log)
                {
                    OTGManager.log = log;
                    Debug.setLevel(log.getLevel());
                }
                if (null != database)
                	instance.database = database;
        }
        return instance;
    }
	
 // implement callback methods of MtpClient.Listener interface
    @Override
    public void deviceAdded (UsbDevice usbDevice, MtpDevice mtpDevice)
    {
        // use this when we can handle only one connected device at a time
        // or if we are not concerned about others.
    	if (null == this.mtpDevice && mtpDevice!=null)
        {
	        this.mtpDevice = mtpDevice;
	    	this.usbDevice = usbDevice;
	    	
	    	if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: OTGManager OTG deviceAdded %s", usbDevice.getDeviceName());
	    	// Launch a background (worker) thread that executes while the USB device is connected.
			if (workerThread != null)
			{
				workerThread.interrupt();
				workerThread = null;
			}
			// The worker only sleeps in one-second steps until backupStarted is set or it is
			// interrupted; it holds no device state.
			workerThread = new Thread(new Runnable()
			{
		           @Override
		           public void run()
		           {
				       Thread.currentThread().setName("otg.keepAlive.worker");
		        	   // can be interrupted
		        	   if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: worker thread: start");
			           while (true)
			           {
			        	   if (true == backupStarted)
		        			   break;
			        	   // loop when not interrupted
			        	   if (Thread.interrupted())
			        	   {
			        		   if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: worker thread: interrupted!");
			        		   break;
			        	   }
				           try
				           {
				        	   // An interrupt during the sleep raises InterruptedException and
				        	   // ends the loop just like the interrupted-flag check above.
				        	   Thread.sleep(1000); // 1 second
				           }
				           catch (InterruptedException e)
				           {
				        	   if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: worker thread: exception!", e);
				        	   break;
				           }
			           }
			           if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: worker thread: end");
					}
				});
			workerThread.start();
        }
    }

    @Override
    public void deviceRemoved (UsbDevice usbDevice, MtpDevice mtpDevice)
    {
    	// Set on every removal, even of a device other than the tracked one, so getLastError
    	// reports -199 after any detach.
    	status = -199;
        // Compared by reference, so only the exact MtpDevice object adopted in deviceAdded clears
        // the tracked state.
        if (mtpDevice == this.mtpDevice)
        {
        	if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: OTGManager OTG deviceRemoved %s", usbDevice.getDeviceName());
            this.usbDevice = null;
        	this.mtpDevice = null;
        	sourceModeActive = false;
        	responderFolderPath = null;
        }
    }
    
    /**
     * Replaces only the USB handle; mtpDevice is left untouched, and passing null just turns the
     * present-check off unless otgReady is set.
     */
    @Override
    public final void setOtgDevice(UsbDevice usbDevice)
    {
    	if ( usbDevice == null )
    	{
    		if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: usbDevice setOTGMode TURNED OFF");
    	} else
    	{
    		if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: usbDevice setOTGMode TURNED ON %s", usbDevice.getDeviceName());
    	}

        this.usbDevice = usbDevice;
    }

    /**
     * Last code of the iOS backup, kept in status: the service's exit code (1: done), -9 or -188
     * from reading the backup, -199 once a device was removed (0: none yet).
     */
    public final int getLastError()
    {
        return status;
    }

    /**
     * Also true when otgReady is set with no USB device, so callers cannot rely on usbDevice being
     * non-null here.
     */
    public final boolean isOtgDevicePresent()
    {
    	if (true == otgReady || null != usbDevice)
    		return true;
        return false;
    }
    
    /**
     * True only for an iOS device or after a successful iOS backup check; doIosOtgBackup uses this
     * to choose the service path over the MTP path.
     */
    public final boolean isOtgDeviceReady()
    {
    	if (true == otgReady || (null != usbDevice && true == isIosDevice(usbDevice)))
    		return true;
        return false;
    }
    
    public final UsbDevice getOtgDevice()
    {
    	return !isOtgDevicePresent() ? null : usbDevice;
    }
    
    public final String getDeviceName()
    {
    	return usbDevice == null ? null : usbDevice.getDeviceName();
    }
    
    /**
     * Appends "category:count:state;" entries to the inventory text. Example: inventory
     * "contacts.sync:1:1;" with 3 photos during a backup gives
     * "contacts.sync:1:1;photos.sync:3:1;". With a device present, only non-empty buckets are
     * listed; without one, all four are listed even at zero.
     */
    final void sendProgressBroadcast(final String inventory, final int progress)
    {
    	String istatusOTG = "0";
    	if(true == ioBackupActive)
    		istatusOTG = "1";
        String data = inventory;

        // device is present, we can add the progress details
        if (isOtgDevicePresent())
        {
        	if (photoItems.size() > 0 )
        	{
    			data += "photos.sync:" + photoItems.size() + ":" + istatusOTG + ";";
        	}
        	if (videoItems.size() > 0 )
        	{
    			data += "videos.sync:" + videoItems.size() + ":" + istatusOTG + ";";
        	}
        	if (musicItems.size() > 0 )
        	{
    			data += "music.sync:" + musicItems.size() + ":" + istatusOTG + ";";
        	}

        	if (documentItems.size() > 0 )
        	{
    			data += "document.sync:" + documentItems.size() + ":" + istatusOTG + ";";
        	}
        }
        else
        {
			data += "photos.sync:" + photoItems.size() + ":" + istatusOTG + ";";
			data += "videos.sync:" + videoItems.size() + ":" + istatusOTG + ";";
			data += "music.sync:" + musicItems.size() + ":" + istatusOTG + ";";
			data += "document.sync:" + documentItems.size() + ":" + istatusOTG + ";";
        }

        Bundle args = new Bundle();

        // add the progress percentage, this value will be used by Android device to show progress.
        if ( data == null )
        	data = "";

        // The same text goes out twice, once under the progress extra with the percentage and once
        // as "partial-inventory".
        args.putSerializable("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS.EXTRA", data);
        args.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", progress);
        // add the partial inventory bytes, this value will be used by iOS device to show progress
        args.putString("partial-inventory", data);
        // send broadcast
        Intent intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
        intent.putExtras(args);
        MCTBroadcastManager.getInstance(context);
        MCTBroadcastManager.sendBroadcast(intent);
    }
    
    public static boolean isPhotosScanned() {
		return photosScanned;
	}
    
	public static boolean isVideosScanned() {
		return videosScanned;
	}
    
	public static boolean isMusicScanned() {
		return musicScanned;
	}
     
    /**
     * Among the objects whose names contain statusCode, picks the one with the largest timestamp
     * parsed from "<code>-<millis>.syn" and reads the whole object as text in the platform
     * charset. Example: "calls-status-100.syn" and "calls-status-250.syn" give the 250 file.
     * Returns null for a null list, no match, a timestamp not above zero, or an unreadable object.
     */
    private String retrieveStatusData(final String statusCode, final List<MtpObjectInfo> objectList)
    {
    	String jsonData = null;
		if (objectList == null)
			return null;
		MtpObjectInfo mtpObjectInfo = null;
   		if (null!=objectList)
   		{
   		   	long timeStamp=-1;
   		   	for (final MtpObjectInfo item : objectList)
   		   	{
   		   		String name = item.getName();
				if (true == name.contains(statusCode))
   		   		{  
				    // The name is reduced to its number by removing the "<code>-" prefix and the
				    // ".syn" suffix; that number must parse as a long.
				    long currentTimeStamp = Long.parseLong(name.replace(statusCode + "-", "").replace(".syn", ""));
				   	if(currentTimeStamp > timeStamp)
				  	{
					  timeStamp = currentTimeStamp;
					 mtpObjectInfo = item;
				   	}
   		   		}
   		   	}
   		   	// A timestamp of 0 or below counts as no status file, even if one matched.
   		   	if ( timeStamp <= 0 )
   		   		mtpObjectInfo = null;
   		}

		if (mtpObjectInfo != null)
		{
			if (log != null)
				log.verbose("MCTSDK-OTG-OTGManager", "otg_populate  retrieveStatusData name: %s, handle=%d, size=%d",
						mtpObjectInfo.getName(), mtpObjectInfo.getObjectHandle(), mtpObjectInfo.getCompressedSize());

			if (mtpObjectInfo != null)
			{
				String deviceId = getDeviceName();
				int handle = mtpObjectInfo.getObjectHandle();
				int size = mtpObjectInfo.getCompressedSize();

				// The device is looked up again by name because it may have been detached during
				// the scan; null then yields null.
				MtpDevice device = getDevice(deviceId);
				if (device == null)
				{
					//
					// This error may occur if the OTG device was removed
					// in the middle of this inventory scan operation
					//
					return null;
				}
				// The object size from the listing is used as the read length, so the full file
				// content is fetched in one call.
				byte[] data = device.getObject(handle, size);
				if (data != null)
				{
					//convert the byte array into a string
					jsonData = new String(data);

					if (log != null)
						log.verbose("MCTSDK-OTG-OTGManager",
								"otg_populate  retrieveStatusData DATA: %s", jsonData);
				}
			}
		}

		return jsonData;
	}

    // Returns the first object whose name equals the given name
    private MtpObjectInfo retrieveMtpObjectInfo(final String name, final List<MtpObjectInfo> objectList)
    {
    	if (objectList == null)
    		return null;
    	for (final MtpObjectInfo item : objectList)
    	{
    		// Matching is exact and case-sensitive, unlike the substring matching used for status
    		// files.
    		if (true == item.getName().contentEquals(name))
    			return item;
    	}
    	return null;
    }

    // Deletes the status files in the responder folder whose names contain the given name
    private boolean deleteStatusFile(final String name)
    {
    	if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG-TARGET: DELETING STATUS FILE (searching): %s", name);
    	// Substring matching, so any file in the responder folder whose name contains name is
    	// deleted; handles come from responderFolderHandle, not activeFolderHandle.
    	List<MtpObjectInfo> statusFiles = listObjectsFiltered(storageId, responderFolderHandle, false, name);
    	if (statusFiles == null)
    		return false;
    	for (final MtpObjectInfo item : statusFiles)
    	{
    		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG-TARGET: DELETING STATUS FILE: %s", item.getName());
    		boolean deleted = deleteObject(getDeviceName(), item.getObjectHandle());
    		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG-TARGET: DELETING STATUS FILE: %s, result=%b", item.getName(), deleted);
    	}
    	// The result of each delete is only logged; false is returned only when the listing failed
    	// because no USB device is set.
    	return true;
    }
    
	/**
	 * Queues an OtgActionStartTask that writes an action file named name into the active responder
	 * folder; returns false, without queuing, when no MTP device is open.
	 */
	private boolean startAction(final String name)
	{
		if (null==mtpDevice)
		{
			return false;
		}
		else
		{
		   actionRunning = true;
		   if (log != null) log.info("MCTSDK-OTG-OTGManager", "OTG-TARGET: ACTION START: " + name);
		   // Runs on the shared thread pool, so several actions and the scan tasks may run at the
		   // same time.
		   new OTGManager.OtgActionStartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
			return true;
		}
	}
	 
    public final int getStatus()
    {
    	return status;
    }
    
	public final boolean isScanDone()
	{
		return scanDone;
	}
	
	/**
	 * Starts a backup of the attached device. An iOS device goes through the bound backup service;
	 * any other present device gets an MTP device, a device-linked action, a media scan and a
	 * standard-item scan. With no device present, only the two flags below change.
	 */
	public final void doIosOtgBackup(boolean doAutoTransfer)
	{
		// Kept for the standard-item scan, which reads app shortcuts only when this is true.
		backupRequested = doAutoTransfer;
		sourceModeActive = false;
		if (true == isOtgDeviceReady())
		{
			if(null != usbDevice)
			{
				database.clear();
				photosScanned = false;
				videosScanned = false;
				musicScanned = false;
				ioBackupActive = true;
				// The backup folder is "<external storage>/ios-otg-backup/"; CustomTask rebuilds
				// the same path before sending it to the service.
				String albumFolderPath = Environment.getExternalStorageDirectory().toString() + "/";
				String rootFolderPath = albumFolderPath + "ios-otg-backup";
				String path = rootFolderPath + "/";
				String build_type = "release";
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : path=%s build_type=%s", path, build_type);
				// Starts a minimum-priority thread with an empty body and waits for it to end
				// before the service step.
				OTGManager.startBackgroundTask(true);
				// With an already bound service, only the start and scan messages are sent again;
				// no new USB connection is opened.
				if(true == serviceBound && serviceMessenger != null )
				{
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : service already started");
					final CustomTask task = new CustomTask();
					task.execute((Void[]) null);
				} else {
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : service not started");
					//open the usb device to pass its file descriptor to the service
					int fd = -1;
					if (null != context && null != usbDevice)
					{
						if (true == isIosDevice(usbDevice))
						{
							UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
							UsbDeviceConnection connect = manager.openDevice(usbDevice);
							if (null != connect)
							{
								fd = connect.getFileDescriptor();
								// The USB serial gives the first backupDeviceUuid; a later
								// device-id reply from the service overrides it.
								backupDeviceUuid = formatUuid(connect.getSerial());
							}
						}
						
					}
					
					backupPath  = path;
					ioBackupActive = true;
					Intent myIntent = new Intent();
					String packageName = context.getPackageName();
					myIntent.putExtra("path", path);
					myIntent.putExtra("device_fd", fd);
					ComponentName cn = new ComponentName(packageName, "com.minonia.mct.android.ui.launcher.iosotg.iosOTGInternalBoundService");
					myIntent.setComponent(cn);
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : bindingService : Path="+path+" : device_fd="+fd);
					// Binding continues asynchronously: onServiceConnected later creates the
					// Messengers and sends the start and scan messages.
					context.bindService(myIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		} else if (true == isOtgDevicePresent()) {
	
			// Reuses an MTP device kept from an earlier link; a failed open leaves mtpDevice null,
			// and then nothing below runs.
			if(null == mtpDevice)
				mtpDevice = openDevice(usbDevice);// device is present, so try to create a new instance of MTPDevice.
	
			if (null != mtpDevice){
				database.clear();
				// clear already fetched photos.
				photosScanned = false;
				videosScanned = false;
				musicScanned = false;
				ioBackupActive = true;
				//
				deviceLinked = true;
				//
				startAction("device-linked-action");
				
		    	if (mtpDevice != null) {
		    		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG SCAN REQUEST for device %s",
	    				mtpDevice.getDeviceName());	    		
		    		// The media scan and the standard-item scan run in parallel on the thread
		    		// pool; the media scan walks every storage from the root, independent of the
		    		// responder folder.
		    		new OTGManager.OtgScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mtpDevice);
	    		} else {
		    		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG SCAN REQUEST BUT NO DEVICE!");
	    		}
				// OTG STANDARD ITEM SCAN TASK
		    	// Scan for the simple items like resp.status.
		    	if (mtpDevice != null) {
		    		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG STANDARD SCAN REQUEST for device %s",
		    				mtpDevice.getDeviceName());
		    		// The standard scan lists activeFolderHandle; until findActiveResponderFolder
		    		// sets it, the current value is used, with 0 passed on as -1 by listObjects.
		    		new OTGManager.OtgStandardItemScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mtpDevice);
		    	} else {
		    		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG STANDARD SCAN REQUEST BUT NO DEVICE!");
		    	}
		    }
	    }
    }
	 
	 /**
		* Send stop parial scan action to OTG device.
		*/
	 public final void stopPartialScan()
	 {
		 // Like the other action senders, this depends on startAction, which silently does nothing
		 // when no MTP device is open.
		 startAction("stop-partialscan-action");
		 return;
	 }
	 	 
	 /**
		* Send start tranfer action to OTG device.
		*/
	 public final void startTransfer()
	 {
		 startAction("start-transfer-action");
		 return;
	 }
	 
	 /**
		* Send stop tranfer action to OTG device.
		*/
	 public final void stopTransfer()
	 {
		 startAction("stop-transfer-action");
		 return;
	 }

	 /**
		* Send cancel tranfer action to OTG device.
		*/
	 public final void cancelTransfer()
	 {
		 startAction("cancel-transfer-action");
		 return;
	 }
	 
	 /**
		* Send app exit action to OTG device.
		*/
	 public final void exitApp()
	 {
		 startAction("app-exit-action");
		 return;
	 }

	 
	 /**
	  * Polls once a second until both ioBackupActive and deviceLinked are false, then reports
	  * sourceModeActive; an interrupt is only printed and the wait goes on, so this blocks the
	  * caller until both tasks finish.
	  */
	 public static boolean waitForIdle()
    {
		 	for(;;)
		 	{
		 		if((false == ioBackupActive) && (false == deviceLinked))
				{
					break;
				}
		 		//we need to wait here for IOS OTG Backup call done.
				try {
					Thread.sleep(1000); //1s sleep
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }

        return sourceModeActive;
    }
    	
    /**
     * List the objects in the given storage id and parent handle values
     * @param storageId The storage identifier
     * @param parentHandle The parent handle of the objects to lookup
     * @return The list of object values
     */
    private List<MtpObjectInfo> listObjects(final int storageId, final int parentHandle)
    {
    	List<MtpObjectInfo> result;

    	if (null == usbDevice)
    	{
    		result = null;
    	}
    	else
    	{
    		// A parent handle of 0 is passed on as -1; every other handle is passed unchanged.
    		int ptHandle = (0 == parentHandle) ? -1 : parentHandle;
    		String devname = getDeviceName();
    		result = new ArrayList<>();
    		List<MtpObjectInfo> mtpObjList = getObjectList(devname, storageId, ptHandle);
    		if (null != mtpObjList)
    			for (final MtpObjectInfo mtpObjInfo : mtpObjList)
    			{
    	    		result.add(mtpObjInfo);
    			}
    	}

    	return result;
    }
    
    /***
     * List the objects based on the provided attributes
     * @param storageId The storage identifier
     * @param parentHandle The parent handle of the objects to lookup
     * @param folder true to list folders, false to list files
     * @param childName The name part to match, or null / empty for all
     * @return List of objects matching the criteria
     */
    final List<MtpObjectInfo> listObjectsFiltered(final int storageId, final int parentHandle, boolean folder, String childName)
    {
    	List<MtpObjectInfo> result;

    	if (null == usbDevice)
    	{
    		result = null;
    	}
    	else
    	{
    		int ptHandle = (0 == parentHandle) ? -1 : parentHandle;
    		String devname = getDeviceName();
    		result = new ArrayList<>();
    		List<MtpObjectInfo> mtpObjList = getObjectList(devname, storageId, ptHandle);
    		if (null != mtpObjList)
    			for (final MtpObjectInfo mtpObjInfo : mtpObjList)
    			{
    				int objectFormat = mtpObjInfo.getFormat();
    				int objectType = mtpObjInfo.getAssociationType();
    				if (true == folder)
    				{
    					// Format 0x3001 or association type 1 marks a folder; the file branch
    					// below is the exact complement, so each object falls into one branch.
    					if (0x3001 == objectFormat || 0x1 == objectType)
    					{
    						// we have a folder object, check for the matching name.
    						String name = mtpObjInfo.getName();
    						// if childName is null or zero length, return the item
    						if (null != childName && 0 != childName.length())
    						{
    							if (false == name.contains(childName))
    								continue;
    						}    			    		
    						result.add(mtpObjInfo);
    					}
    				}
    				else
    				{
    					if (0x3001 != objectFormat && 0x1 != objectType)
    					{
    						// we have a file object, check for the matching name.
    						String name = mtpObjInfo.getName();
    						// if childName is null or zero length, return the item
    						if (null != childName && 0 != childName.length())
    						{
    							if (false == name.contains(childName))
    								continue;
    						}    			    		
    						result.add(mtpObjInfo);
    					}
    				}
    			}
    	}

    	return result;
    }
    
    /**
     * Walks one folder depth-first, with itemPath building the folder path ("/" at a storage root,
     * then "/<name>/..."). Subfolders are recursed into, except responder folders, and each file
     * is sorted into one bucket by MTP format or by extension.
     */
    private void scanFolder(int storageId, int handle, String itemPath)
	{
		if (null == usbDevice)
		{
			return;
		}

		int ptHandle = (0 == handle) ? -1 : handle;
		String devname = getDeviceName();

		// now scan for items at the storage + parent handle
		List<MtpObjectInfo> mtpObjectInfoList = getObjectList(devname, storageId, ptHandle);

		// A null listing, for example after the device was detached, ends this level without
		// touching the buckets.
		if (null == mtpObjectInfoList)
			return;

		long itemCtr = 0;
		mtpObjectInfoList.size();
		for (final MtpObjectInfo mtpObjInfo : mtpObjectInfoList)
		{
			
			itemCtr++;
			int assocType = mtpObjInfo.getAssociationType();
			mtpObjInfo.getProtectionStatus();
			int format = mtpObjInfo.getFormat();
			int parent = mtpObjInfo.getParent();
			String name = mtpObjInfo.getName();
			mtpObjInfo.getKeywords();
			int objectHandle = mtpObjInfo.getObjectHandle();
			mtpObjInfo.getStorageId();
			long compressedSize = 0;
			// The long size getter needs API level N; on older levels a negative int size (one
			// that overflowed) or an IllegalStateException is turned into Integer.MAX_VALUE. The
			// size is only logged.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
				compressedSize = mtpObjInfo.getCompressedSizeLong();		
			else
			{
				int tmpSize = 0;
				try
				{
					tmpSize = mtpObjInfo.getCompressedSize();
					if ( tmpSize < 0 ) tmpSize = Integer.MAX_VALUE;
				}
				catch (final IllegalStateException e)
				{
					if (log!=null)log.debug("MCTSDK-OTG-OTGManager", "deserialize()", e);
					tmpSize = Integer.MAX_VALUE;
				}
				compressedSize = tmpSize;
			}
			
			// Entries whose parent is not the requested handle are skipped, so only direct
			// children are processed even if the device lists more.
			if (parent != handle)
				continue;

			if (0x3001 == format || 0x1 == assocType)
			{
				
				// Folders whose names contain the responder prefix are not scanned, so status and
				// action files are never counted as user content.
				if (true != name.contains("SncrOtgResponderMTP") && true != name.contains("SncrOtg"))
				{
					String childPath = itemPath + name + "/";
					if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "SCAN A CHILD FOLDER %s", childPath);
					scanFolder(storageId, objectHandle, childPath);
				}
			}
			else
			{
				// The checks below run in a fixed order: photo formats, audio extensions, video
				// formats, audio formats, document formats, document extensions, then other. A
				// format in the photo list wins even where it also appears in a later list.
				String itemType = "??? DEFAULT ???";
				boolean isPhoto=false;
				if (0x3801 == format) { isPhoto = true; }
				else
				if (0x3802 == format) { isPhoto = true; }
				else
				if (0x3804 == format) { isPhoto = true; }
				else				
				if (0x3807 == format) { isPhoto = true; }
				else
				if (0x3808 == format) { isPhoto = true; }
				else
				if (0x380a == format) { isPhoto = true; }
				else
				if (0x380b == format) { isPhoto = true; }
				else
				if (0x380d == format) { isPhoto = true; }
				else
				if (0xb881 == format) { isPhoto = true; }
				
				if ( isPhoto )
				{
					itemType = "IMAGE";
				}
				else
				{
					// MTP has not identified a Photo yet, see if
					// EXT identifies the file as an Audio File
					String ext=FilenameUtils.getExtension(name.toLowerCase());
					// The audio extension check runs before the video formats, so an .m4a file
					// goes to music even when its MTP format is in the video list.
					if ( true == Arrays.asList("wma","m4a","aiff").contains(ext) )
					{
						itemType = "AUDIO EXT";
					}
					else
					{
						// MTP has not identified a Video yet, see if
						// various formats identify the file as a video file.
						boolean isVideo=false;
						if (0x300a == format) { isVideo = true; }
						else
						if (0x300b == format) { isVideo = true; }
						else
						if (0x3804 == format) { isVideo = true; }
						else
						if (0x300c == format) { isVideo = true; }
						else
						if (0xb981 == format) { isVideo = true; }
						else
						if (0xb982 == format) { isVideo = true; }
						if ( isVideo )
						{
							itemType = "VIDEO";
						}
						else
						{
							// MTP has not identified an Audio item yet, see if
							// various formats identify the file as an audio file.
							boolean isAudio=false;
							if (0x3007 == format) { isAudio = true; }
							else
							if (0x3008 == format) { isAudio = true; }
							else
							if (0x3804 == format) { isAudio = true; }
							else
							if (0x3009 == format) { isAudio = true; }
							else
							if (0xb900 == format) { isAudio = true; }
							else
							if (0xb901 == format) { isAudio = true; }
							else
							if (0xb902 == format) { isAudio = true; }
							else
							if (0xb903 == format) { isAudio = true; }
							else
							if (0xb983 == format) { isAudio = true; }
							else
							if (0xb984 == format) { isAudio = true; }
							if ( isAudio )
							{
								itemType = "AUDIO";
							}
							else
							{
								// MTP has not identified a Document item yet, see if
								// various formats identify the file as a document file.
								boolean isDocument=false;
								if (0x3004 == format) { isDocument = true; } 
								else
								if (0x3005 == format) { isDocument = true; } 
								else
								if (0xba80 == format) { isDocument = true; }
								else
								if (0xba81 == format) { isDocument = true; }
								else
								if (0xba82 == format) { isDocument = true; }
								else
								if (0xba83 == format) { isDocument = true; }
								else
								if (0xba85 == format) { isDocument = true; }
								else
								if (0xba86 == format) { isDocument = true; }
								if ( isDocument )
								{
									itemType = "DOCUMENT";
								}
								else
								{
									// MTP has not identified a Document item yet, see if
									// EXT identifies the file as a document File.
									ext=FilenameUtils.getExtension(name.toLowerCase());
									if ( true == Arrays.asList("pdf","xls","xlsx","doc","docx","wps","wpd","odt","ppt","pptx","pps","txt","ai","log","dot","epub","rtf","docm","dotx","wpt","et","odg","jnt","dps","dat","swf","odp","ods","xlt","ett","ott","msg","wrd","xlsm","html","xps","xml","tr","tif","kf8").contains(ext) )
									{
										itemType = "DOCUMENT EXT";
									}
									else
									{
										// We add the item to misc category.
										itemType = "OTHER";
									}
								}
							}
						}
					}
				}

				// Only photo, video, music and document buckets reach the DB; "other" items are
				// collected but left out of populateOtgItems.
				if (isPhoto)
				{
					addItem("photos.sync", 0, itemPath, mtpObjInfo, photoItems, photoProtectedItems);
				}
				else if (itemType.equals("AUDIO EXT"))
				{
					addItem("music.sync", 0, itemPath, mtpObjInfo, musicItems, musicProtectedItems);
				}
				else if (itemType.equals("VIDEO"))
				{
					addItem("videos.sync", 0, itemPath, mtpObjInfo, videoItems, videoProtectedItems);
				}
				else if (itemType.equals("AUDIO"))
				{
					addItem("music.sync", 0, itemPath, mtpObjInfo, musicItems, musicProtectedItems);
				}
				else if (itemType.equals("DOCUMENT"))
				{
					addItem("document.sync", 0, itemPath, mtpObjInfo, documentItems, documentProtectedItems);
				}
				else if (itemType.equals("DOCUMENT EXT"))
				{
					addItem("document.sync", 0, itemPath, mtpObjInfo, documentItems, documentProtectedItems);
				}
				else
				{
					// We do not know where to add this item. Just add
					// to misc
					addItem("other.other", 0, itemPath, mtpObjInfo, otherItems, otherProtectedItems);
					itemType = "OTHER";
				}
				if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "%s name=%s size=%d", itemType, itemPath + name, compressedSize);
			}
			
			// The counter includes skipped entries and folders, so a broadcast with 50 percent is
			// sent every tenth listed entry of this level, not every tenth file.
			if (itemCtr % 10 == 0 )
			{
				// send periodic status update to target side
				sendProgressBroadcast(inventoryText, 50);
			}// if
				
		} // for
	}// function

	/**
	 * Wraps item with its folder path, category name and position and puts it in list, or in
	 * protectedList when the protection status is 0x8003. A null item always goes to list.
	 * itemsAdded is set only for the transferable list; the standard scan passes the same list
	 * twice, so its items are kept either way.
	 */
	static void addItem(String fileName, int position, final String folderPath, final MtpObjectInfo item, List<OTGMtpObjectInfo> list, List<OTGMtpObjectInfo> protectedList)
	{
        OTGMtpObjectInfo itemInfo = new OTGMtpObjectInfo(item, folderPath, fileName, position);
        // 0x8003: non-transferable data
        if (null == item || true != (0x8003 == item.getProtectionStatus()))
        {
        	list.add(itemInfo);
        	itemsAdded = true;
        }
        else
        {
        	protectedList.add(itemInfo);
        }

	}
	
	/**
	 * Builds "<responder folder><filename>-<millis>.syn", the pattern that retrieveStatusData
	 * parses on the receiving side. Example: "calls-status" gives ".../calls-status-<millis>.syn".
	 * Returns null when no responder folder is set or both tries hit an existing file.
	 */
	public static String newStatusFilePath(final String filename)
	{
		String statusFilePath = null;
		
		if (null != responderFolderPath)
		{
			int ctr;
			// A second try takes a fresh millisecond value, which differs only if the clock has
			// moved on since the first.
			for (ctr = 0; ctr < 2; ++ctr)
			{
				String timeSuffix = "" + System.currentTimeMillis();
				statusFilePath =
					"" +
					responderFolderPath +
					filename +
				    "-" +
					timeSuffix +
					".syn";

				// this does not yet exist. return it.
				if (false == (new File(statusFilePath).exists()))
					return statusFilePath;
			}
			statusFilePath = null;
		}
		
		return statusFilePath;
	}
	
	public static void notifySourceModeStarted()
	{
		instance.sourceModeStarted();
	}
	
	/**
	 * Create a responder folder on external storage.
	 * Return the name.
	 * @return The active responder folder name
	 */
	public static String createSourceResponderFolder()
	{
		if (log != null) log.debug("MCTSDK-OTG-OTGManager", "setSourceSideResponderFolder()");
		
		responderFolderPath = null;
		
		if (null == responderFolderPath)
		{
			// always obtain new responder folder name
			removeSourceResponderFolders();
			
			for (int ctr = 0; ctr < 2; ++ctr)
			{
				String timeSuffix = "" + System.currentTimeMillis();
				String directoryName =
					"" +
					"/" +
					"SncrOtgResponderMTP" +
					"-" +
				    timeSuffix +
					"/";
				File dir = new File(Environment.getExternalStorageDirectory().toString(), directoryName);
				// if it does not exist... create it and return it.
				if (!dir.exists())
				{
					// The result of mkdirs is not checked; the path is recorded as soon as the
					// folder did not exist before.
					dir.mkdirs();
					// it exists now. set it.
					responderFolderPath = Environment.getExternalStorageDirectory().toString();
					responderFolderPath += directoryName;
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "setSourceSideResponderFolder(): %s", responderFolderPath);
					break;
				}
			}
		}
		
		return responderFolderPath;
	}
	
	/**
	 * Recursively delete a folder.
	 * @param fileOrDirectory The file or folder to delete
	 */
	private static void deleteRecursively(File fileOrDirectory)
	{
		File[] files = fileOrDirectory.listFiles();
		if ( files != null )
		{
	        for (File child : files)
	        {
	        	deleteRecursively(child);
	        }
		}

        int numberOfAttempts = 0;
        try
        {
        	fileOrDirectory.delete();
        }
        catch (Exception e) {}
        if (fileOrDirectory.exists())
        {
        	while (5 > numberOfAttempts)
        	{
        		++numberOfAttempts;
        		fileOrDirectory.delete();
        		if (false == fileOrDirectory.exists())
        			break;
        		try {
					Thread.sleep(1000); //1s sleep
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        }
	}

	/**
	 * Remove the responder folders from external storage.
	 */
	public static void removeSourceResponderFolders()
	{
		// Get all the files from a directory
		File rootFolderPath = new File(Environment.getExternalStorageDirectory().toString());
		File[] fList = rootFolderPath.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
            	if (true == file.getName().contains("SncrOtgResponderMTP"))
            		return true;
            	else
            		return false;
            }
        });

		if(fList != null)
		{
			for (File file : fList)
			{
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "removeSourceResponderFolders() : %s", file.getName());
					// recursive delete
					deleteRecursively(file);
			}//for
		}
	}

	/**
	 * Locate the active source side responder folder on the (OTG) device
	 * @return The active responder folder name
	 */
	public final String findActiveResponderFolder()
	{
		String activeResponderFolderName = null;
		if (true != isOtgDevicePresent())
			return activeResponderFolderName; // null

		if(mtpDevice == null)
		{
			mtpDevice = openDevice(usbDevice);// device is present, so try to create a new instance of MTPDevice.
		}
		if (mtpDevice != null)
		{		
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: findActiveResponderFolder() : device=%s", mtpDevice.getDeviceName());
			List<MtpStorageInfo> mtpStorageInfoList = getStorageList(getDeviceName());
			if (null == mtpStorageInfoList)
				return activeResponderFolderName;

			// Scan for the most recent Responder folder based on the folder name suffix
			responderFolderHandle = -1;
			String folderName = "SncrOtgResponderMTP";
			long maxResponderNumber;
			long responderNumber;
			String suffixName;
			MtpObjectInfo newestFolderInfo = null;
			for (MtpStorageInfo storageInfo : mtpStorageInfoList)
			{
				// update the storage ID
				storageId = storageInfo.getStorageId();
				
				List<MtpObjectInfo> mtpResponderFolderList = listObjectsFiltered(storageId, 0, true, folderName);
				// A failed listing on any storage ends the search with null rather than moving on
				// to the next storage.
				if (null == mtpResponderFolderList)
					return activeResponderFolderName;
				// get the highest numbered responder folder
				// pattern: SncrOtgResponderMTP-<number>
				maxResponderNumber = -1;
				for (final MtpObjectInfo mtpObjInfo : mtpResponderFolderList)
				{
					suffixName = mtpObjInfo.getName();
					// Names like "SncrOtgResponderMTP-250" become "250"; suffixes that are not all
					// digits are skipped, so Long.parseLong only sees digits. Example: suffixes
					// 100 and 250 select the 250 folder.
					suffixName = suffixName.replace("SncrOtgResponderMTP-","");
					if ( null==suffixName || 0 == suffixName.length() )
					{
						continue;
					}
					String repl = "[0-9]+";
					if ( false == suffixName.matches(repl) )
					{
						continue;
					}
					responderNumber = Long.parseLong(suffixName);
					if (responderNumber > maxResponderNumber)
					{
						maxResponderNumber = responderNumber;
						responderFolderHandle = mtpObjInfo.getObjectHandle();
						newestFolderInfo = mtpObjInfo;
					}
				}	
				if ( 0 < responderFolderHandle )
				{
					break;
				}
			}
			// did we find a responder folder handle ?
			if (-1 == responderFolderHandle)
			{
				return activeResponderFolderName;
			}
			// delete any existing action files, then wait for a new one
			// to appear in the responder folder.
			String OTGResponderActionFileName = "responder-action";
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "findActiveResponderFolder() : SEARCH : OTGResponderActionFileName=%s", OTGResponderActionFileName);
			List<MtpObjectInfo> mtpResponderFileList = listObjectsFiltered(storageId, responderFolderHandle, false, OTGResponderActionFileName);
			if (null == mtpResponderFileList)
			{
				// should never occur
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: findActiveResponderFolder() : SEARCH : NOT FOUND");
				return activeResponderFolderName;
			}
			// All expected response files must be deleted from device on case that they exist
			for (final MtpObjectInfo mtpObjInfo : mtpResponderFileList)
			{
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "findActiveResponderFolder() : FOUND (deleting) OTGResponderActionFileName=%s", mtpObjInfo.getName());
				deleteObject(getDeviceName(), mtpObjInfo.getObjectHandle());
			}
			int waitCounter = 0;
			do
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					break;
				}
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "findActiveResponderFolder() : CHECK : OTGResponderActionFileName=%s", OTGResponderActionFileName);
				List<MtpObjectInfo> currentResponderFileList = listObjectsFiltered(storageId, responderFolderHandle, false, OTGResponderActionFileName);
				if (null == currentResponderFileList)
				{
					// should never occur
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: findActiveResponderFolder() : CHECK : NOT FOUND");
					return activeResponderFolderName;
				}
				else
				{
					for (final MtpObjectInfo mtpObjInfo : currentResponderFileList)
					{
						// check if we already found this one. If we have found it,
						// just skip it.
						boolean alreadyFound = false;
						// Names are compared case-insensitively against the files that existed
						// before deletion, so a file reappearing under an old name is not treated
						// as a new sign of activity.
						for (final MtpObjectInfo mtpObjInfoPrev : mtpResponderFileList)
						{
							if (true == mtpObjInfoPrev.getName().equalsIgnoreCase(mtpObjInfo.getName()))
							{
								alreadyFound = true;
								if (log != null) log.debug("MCTSDK-OTG-OTGManager", "findActiveResponderFolder() : CHECK : OLD=%s", mtpObjInfo.getName());
								break;
							}
						}
						if (false == alreadyFound)
						{
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "findActiveResponderFolder() : CHECK : NEW=%s", mtpObjInfo.getName());
							// A new action file appeared. We have found a valid responder folder.
							// Write the results into this class object
							activeFolderInfo = newestFolderInfo;
							activeFolderHandle = activeFolderInfo.getObjectHandle();
							activeFolderName = activeFolderInfo.getName();
							activeFolderPath = "/" + activeFolderInfo.getName() + "/";
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: findActiveResponderFolder() : ACTIVE : %s", activeFolderName);
							activeResponderFolderName = activeFolderName;
							return activeResponderFolderName;
						}						
					}
				}
				++waitCounter;
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "findActiveResponderFolder() : ATTEMPT : %d", waitCounter);
				// The counter is checked after each one-second wait, so the loop polls eleven
				// times, about eleven seconds, before giving up.
				if (waitCounter > 10)
				{
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "findActiveResponderFolder() : ATTEMPTS DONE");
					break;
				}
			}
			while (true);
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG: findActiveResponderFolder() : ATTEMPTS : NOT FOUND");
			return activeResponderFolderName;
		}
		return activeResponderFolderName;
	}
	
	/**
	 * Returns true on the first try that finds an active responder folder; it gives up after 21
	 * failed tries, with a one-second sleep between tries.
	 */
	public final boolean waitForResponderFolder()
	{
		boolean responderFolderFound = false;

		int waitCounter = 0;
		// Each try can itself block for about 11 seconds inside findActiveResponderFolder, so 21
		// tries can take several minutes in total.
		do
		{
			String activeResponderFolderName = findActiveResponderFolder();
			if (null != activeResponderFolderName)
			{
				// folder found.. we are ready to send a response
				responderFolderFound = true;
				break;
			}
			++waitCounter;
			if (waitCounter > 20)
			{
				// too many tries
				break;
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		while (true);

		return responderFolderFound;
	}

	
	/**
	 * Copy the given file to the source side responder folder
	 * @param inputStream The file to copy
	 * @param dstPath The file path inside the responder folder
	 * @throws IOException
	 */
	public static void copyToSourceFolder(File inputStream, String dstPath) throws IOException
	{
			try
			{
				String directoryName = OTGManager.responderFolderPath;
				if (null != directoryName)
				{
					File directory = new File(directoryName);
					if (!directory.exists())
					{
						directory.mkdirs();
					}
					File outputFile = new File(directoryName + dstPath);
					copyFile(inputStream, outputFile);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
			}
	}
	
	/*********
	 * Copy the input file to the output file
	 * @param in The input file
	 * @param out The output file
	 * @throws IOException
	 */
	private static void copyFile(File in, File out) throws IOException 
	{
	    InputStream inputStream = new FileInputStream(in);
	    OutputStream outputStream = new FileOutputStream(out);

	    byte[] buffer = new byte[1024];
	    int light;
	    while ((light = inputStream.read(buffer)) > 0)
	    {
	    	outputStream.write(buffer, 0, light);
	    }
	    inputStream.close();
	    outputStream.close();
	}
	
	/** Writes the status data into a new status file of that name in the responder folder. */
	private static void sendStatusSync(final String stringResourceName, final byte data[])
	{
		// A null path means there is no responder folder or no free name, so the status is dropped
		// with only a log line.
		String path = newStatusFilePath(stringResourceName);
		if (path == null) {
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "sendStatusSync: no status file for %s", stringResourceName);
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write failures are logged only; the caller is never told.
			if (log != null) log.error("MCTSDK-OTG-OTGManager", "sendStatusSync: " + path, e);
		}
	}

	//Method, used below to send the status data asynchronously using a different thread
	private synchronized static void sendStatusAsync(final String stringResourceName, final byte data[])
	{
        {
		       final Thread thread = new Thread(new Runnable()
		       {
		           @Override
		           public void run()
		           {
		        	   Thread.currentThread().setName("SMB statusThread");
		        	   sendStatusSync(stringResourceName, data);
		        	   synchronized (OTGManager.class) {
		        		   if (statusThread == Thread.currentThread())
		        			   statusThread = null; //Proactively clear the static stale thread reference
		        	   }
		           }
		       });
		       // Assigned under the class lock held by this synchronized method; the writer clears
		       // it under the same lock, so a newer thread's reference is never cleared by an
		       // older one.
		       statusThread = thread;
		       thread.start();
        }
}

	
	// The methods below send the status data asynchronously.
			public static void sendStandardItemsStatus(final byte data[])
			{
				sendStatusAsync("standard-items-status", data);
			}

			public static void sendMediaItemsStatus(final byte data[])
			{
				sendStatusAsync("media-items-status", data);
			}

			public static void sendContactsStatus(final byte data[])
			{
				sendStatusAsync("contacts-status", data);
			}

			public static void sendMessagesStatus(final byte data[])
			{
				sendStatusAsync("messages-status", data);
			}

			public static void sendCallsStatus(final byte data[])
			{
				sendStatusAsync("calls-status", data);
			}

			public static void sendSettingsStatus(final byte data[])
			{
				sendStatusAsync("settings-status", data);
			}

			public static void sendAppShortcutsStatus(final byte data[])
			{
				sendStatusAsync("appshortcuts-status", data);
			}

			public static void sendSourceInfoStatus(final byte data[])
			{
				sendStatusAsync("sourceinfo-status", data);
			}

			public static void sendSourceDcStatus(final byte data[])
			{
				sendStatusAsync("sourcedc-status", data);
			}

			public static void sendGetItemsStatus(final byte data[])
			{
				sendStatusAsync("getitems-status", data);
			}
	
	
	/**
	 * Lists the active responder folder and returns the newest "sourcedc-status" content; it
	 * returns "" instead of null when nothing is found, so callers can treat the result as text.
	 */
	public final String getSourceDcStatus()
	{
		
		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "otg_populate  retrieveStatusData %s", "sourcedc-status");
		
		String jsonData;
		List<MtpObjectInfo> mtpObjectInfoList = listObjects(storageId, activeFolderHandle);
		if (null == mtpObjectInfoList || 0 == mtpObjectInfoList.size())
		{
			if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "otg_populate  retrieveStatusData NO RESPONDER LIST");
			jsonData = null;
		} else {
			jsonData = retrieveStatusData("sourcedc-status", mtpObjectInfoList);
		}
		if(null == jsonData)
			jsonData = "";
		return jsonData;
		
	}
	/*****iOS-OTG-BACKUP.start***/
public static boolean hasIosBackupFolder(){
        
	String absolutePath = Environment.getExternalStorageDirectory().toString() + "/";
	String rootFolderPath = absolutePath + "ios-otg-backup";
	String bkupPath = rootFolderPath + "/";
	File backupFolder = new File(bkupPath);
	if (true == backupFolder.exists() && backupFolder.isDirectory())
	{
		return true;
	}
	return false;
	}


    /**
     * Starts a minimum-priority thread with an empty body; with join, the caller waits for it to
     * end, and an interrupt during the wait is ignored.
     */
    public static void startBackgroundTask(boolean join) {
        Thread aThread = new Thread(new Runnable() {
            public void run() {
            }
        });
        aThread.setPriority(Thread.MIN_PRIORITY);
        aThread.start();
        if (join) {
            try {
                aThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

	/**
	 * Bridges the bind in doIosOtgBackup: connecting creates the Messengers and sends the backup
	 * start request, and disconnecting drops the Messenger and clears ioBackupActive so
	 * waitForIdle can return.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	      
	      @Override
	      public void onServiceDisconnected(ComponentName name) 
	      {
	    	// This is called only when the service was unexpectedly lost
	    	  if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : service disconnected");
	    	  serviceBound = false;
	    	  serviceMessenger = null;
	    	  ioBackupActive = false;
	      }
	      
	      @Override
	      public void onServiceConnected(ComponentName name, IBinder service) 
	      {
	    	  // This is called when the service is created or when it is being connected after a crash
	    	  if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : service connected");
	    	  serviceBound = true;
	    	  serviceMessenger = new Messenger(service);
	    	  // The service's replies (status, exit, device id, progress) come to this handler.
	    	  replyMessenger = new Messenger(new FromServiceHandler());
	    	  final CustomTask task = new CustomTask();
		      task.execute((Void)null);
	      }
	 };
	
	 /**
	  * Sends two messages to the backup service from a background thread: what 0 carries "file
	  * usb:<device name>\nlocation: <backup path>", and what 1 carries replyMessenger so the
	  * service's replies go to FromServiceHandler. A failed first send clears ioBackupActive and
	  * skips the second.
	  */
	 private class CustomTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : CustomTask : doInBackground");
			backupPath = Environment.getExternalStorageDirectory().toString() + "/ios-otg-backup" + "/";
			ioBackupActive = true;
			Message msg;
			try {
				// usbDevice must still be set when this runs; the backup path is rebuilt here so
				// it matches the path given at binding time.
				String filename = "file usb:" + usbDevice.getDeviceName() + "\n";
				filename += "location: " + backupPath;
				msg = Message.obtain(null,0,filename);
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : CustomTask : doInBackground : backupPath="+backupPath);
				serviceMessenger.send(msg);
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : CustomTask : doInBackground : messageSent : SERVICE_ACTION_START");
			}catch (RemoteException e) 
			{
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : CustomTask : doInBackground : RemoteException SERVICE_ACTION_START : "+e.getStackTrace());
		       		ioBackupActive = false;
					return null;
			 }
			try {
				msg = Message.obtain(null, 1);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : CustomTask : doInBackground : messageSent : SERVICE_ACTION_SCAN");
			}catch( RemoteException e )
			{
				if (log != null) log.debug("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : CustomTask : doInBackground : RemoteException SERVICE_ACTION_SCAN : Exception: "+e.getStackTrace());
			}
			return null;
		}	
	}

	/**
	 * Handles the service's replies on the thread of the Looper it was created on. what 3 reports
	 * running status and trust prompts, 4 reports the exit code, 5 reports the device id and 6
	 * reports progress; each of these ends up in a broadcast or in fields. Other values go to the
	 * default Handler.
	 */
	class FromServiceHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int statusCode;
			Intent intent;
			String deviceId;
			Bundle data;
			String statusMsg;
			Bundle b;
			switch (msg.what) {
				case 3:
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY");
					if (bundle != null) {
						statusCode = bundle.getInt("statusCode", -2);
						if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY (statusCode=%d)", Integer.valueOf(statusCode));
						statusMsg = bundle.getString("statusMsg");
						if (!(statusMsg == null || log == null)) {
							log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY (statusMsg=%s)", statusMsg);
						}
						// Only status code 0 is acted on; any other status code is just logged.
						if (statusCode == 0) {
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY: RUNNING");
							ioBackupActive = true;
							// The message text tells what to broadcast: trust needed also sets
							// trustNeeded, and both "TRUST OBTAINED" and "Backup Service Started"
							// send the same trust-obtained extra.
							if (statusMsg.contains("TRUST NEEDED")) {
								notifyTrustNeeded(true);
								intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
								b = new Bundle();
								b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_NEEDED", 1);
								intent.putExtras(b);
								MCTBroadcastManager.getInstance(context);
								MCTBroadcastManager.sendBroadcast(intent);
								return;
							} else if (statusMsg.contains("TRUST OBTAINED")) {
								intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
								b = new Bundle();
								b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED", 1);
								intent.putExtras(b);
								MCTBroadcastManager.getInstance(context);
								MCTBroadcastManager.sendBroadcast(intent);
								return;
							} else if (statusMsg.contains("Backup Service Started")) {
								intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
								b = new Bundle();
								b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED", 1);
								intent.putExtras(b);
								MCTBroadcastManager.getInstance(context);
								MCTBroadcastManager.sendBroadcast(intent);
								return;
							} else {
								return;
							}
						} else if (log == null) {
							return;
						} else {
							log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY: UNKNOWN");
							return;
						}
					}
					return;
				case 4:
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY");
					if (bundle != null) {
						statusCode = bundle.getInt("exitCode", -2);
						if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY (exitCode=%d)", Integer.valueOf(statusCode));
						// The raw exit code becomes status first; the Manifest check below may
						// then replace it with -9 or -188.
						status = statusCode;
						statusMsg = bundle.getString("exitMsg");
						if (!(statusMsg == null || log == null)) {
							log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY (exitMsg=%s)", statusMsg);
						}
						// -9 ends the backup as encrypted and clears the ready and source-mode
						// flags, so waitForIdle returns false.
						if (statusCode == -9) {
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: ENCRYPTED");
							ioBackupActive = false;
							otgReady = false;
							sourceModeActive = false;
							return;
						} else if (statusCode == 1) {
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: SUCCESS");
							intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
							b = new Bundle();
							b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_ANALYZING", 1);
							intent.putExtras(b);
							MCTBroadcastManager.getInstance(context);
							MCTBroadcastManager.sendBroadcast(intent);
							// The Manifest check runs on its own thread because it opens
							// databases. It sets sourceModeActive, status and otgReady, and only
							// then clears ioBackupActive, so waitForIdle sees the final result.
							new Thread(new Runnable() {
								@Override
								public void run() {
									boolean bResult = false;
									DB db = new DB_TARGET_SIDE(context);
									// The backup lives in "<backupPath><uuid>", so a missing
									// device id leaves the database unopened and gives status -9.
									OTGiosDB otgdb = new OTGiosDB(context, backupPath + backupDeviceUuid, "Manifest", backupPath, db);
									if (otgdb.isDatabaseOpen()) {
										bResult = otgdb.checkBackupEncryption();
										sourceModeActive = bResult;
										if (!bResult) {
											if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT(1): main db is encrypted or corrupted!");
											status = -9;
										} else {
											if (log != null) log.debug("MCTSDK-OTG-OTGManager", "otg data is ready : check if photos db is encrypted");
											if (otgdb.checkEncryptedMedia()) {
												if (log != null) log.debug("MCTSDK-OTG-OTGManager", "otg data is ready : photos db is encrypted!");
												// -188 marks an otherwise readable backup whose
												// photo library is encrypted; sourceModeActive stays
												// true in that case.
												status = -188;
												setPhotosEncrypted(true);
											}
										}
										otgdb.closeDatabase();
									} else {
										if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT(2): main db is encrypted or corrupted!");
										sourceModeActive = false;
										status = -9;
									}
									ioBackupActive = false;
									otgReady = sourceModeActive;
									db.close();
								}
							}).start();
							return;
						} else if (statusCode == -105) {
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: INSUFFICIENT FREESPACE");
							ioBackupActive = false;
							return;
						} else if (statusCode == -1) {
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: FAILED");
							ioBackupActive = false;
							return;
						} else if (log == null) {
							return;
						} else {
							log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: UNKNOWN");
							return;
						}
					}
					return;
				case 5:
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_DEVICEID_REPLY");
					if (bundle != null) {
						deviceId = bundle.getString("deviceId");
						if (deviceId != null) {
							if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_DEVICEID_REPLY (deviceId=%s)", deviceId);
							backupDeviceUuid = formatUuid(deviceId);
							return;
						}
						return;
					}
					return;
				case 6:
					if (log != null) log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_PERCENTAGE_REPLY");
					if (bundle != null) {
						// Missing keys read as 0; both percentages go out unchanged in one
						// progress broadcast.
						int currentProgress = bundle.getInt("current_progress_percent");
						int overallProgress = bundle.getInt("overall_progress_percent");
						data = new Bundle();
						data.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", currentProgress);
						data.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2", overallProgress);
						Intent broadcastIntent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
						broadcastIntent.putExtras(data);
						MCTBroadcastManager.getInstance(context);
						MCTBroadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					return;
				default:
					super.handleMessage(msg);
					return;
			}
		}
	}

	/** The iPhone waits for its user to trust this phone before its backup goes on. */
	private void notifyTrustNeeded(boolean needed) {
		trustNeeded = needed;
	}

	/** The backup's photo library could not be read (no or an encrypted media database). */
	static void setPhotosEncrypted(boolean encrypted) {
		photosEncrypted = encrypted;
	}

	 /****iOS-OTG-BACKUP.end*****/
	 private static String formatUuid(String value)
	 {
	    	String retValue = null;
	    	if ( null == value )
	    	{
	    		retValue = null;
	    	}
	    	else
	    	{
	    		final int valueLength = value.length();
	    		if ( valueLength < 8 )
	    		{
	    			retValue = null;
	    		}
	    		else if ( valueLength == 40 || value.charAt(8)=='-' )
	    		{
	    		    retValue = value;
	    		}
	    		else
	    		{
	    			final StringBuilder new_format = new StringBuilder(value).insert(8,"-");
	    		    retValue = new_format.toString();
	    		}
	    	}
	    	return retValue;
	 }
	// create an AsyncTask to perform device scan in the background
	class OtgScanTask extends AsyncTask<MtpDevice, Integer, List>
	{
    	@Override
    	protected List doInBackground(MtpDevice... device)
		{
			// Only the device passed in is used for logging; the listing itself goes through
			// getDeviceName(), meaning the tracked usbDevice.
			if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG SCAN TASK STARTED: device=%s", device[0].getDeviceName());
			// Every storage that the device lists is walked once, after every bucket was cleared, so
			// that a scan adds each item once; null storages leave the buckets as they were.
			List<MtpStorageInfo> storages = getStorageList(getDeviceName());
			if (storages != null)
			{
				videoProtectedItems.clear();
				videoItems.clear();
				documentProtectedItems.clear();
				documentItems.clear();
				musicProtectedItems.clear();
				musicItems.clear();
				photoProtectedItems.clear();
				photoItems.clear();
				otherProtectedItems.clear();
				otherItems.clear();
				for (MtpStorageInfo storage : storages)
				{
					if (log != null) log.info("MCTSDK-OTG-OTGManager", "SCAN A STORAGE OBJECT %d", Integer.valueOf(storage.getStorageId()));
					scanFolder(storage.getStorageId(), 0, "/");
				}
			}
			if (log != null)
				log.verbose("MCTSDK-OTG-OTGManager", "OTG SCAN : type=<%s>, items=%d, protected=%d", "iOS_IMAGEs",
						photoItems.size(), photoProtectedItems.size());
			photosScanned = true;
			if (log != null)
				log.verbose("MCTSDK-OTG-OTGManager", "OTG SCAN : type=<%s>, items=%d, protected=%d", "iOS_VIDEOs",
						videoItems.size(), videoProtectedItems.size());
			videosScanned = true;
			if (log != null)
				log.verbose("MCTSDK-OTG-OTGManager", "OTG SCAN : type=<%s>, items=%d, protected=%d", "iOS_MUSIC(songs)",
						musicItems.size(), musicProtectedItems.size());
			musicScanned = true;

		scanDone = true;
		if (log != null) log.verbose("MCTSDK-OTG-OTGManager", "OTG SCAN TASK FINISHED");
		
		return null;
		}	


    	@Override
    	protected void onPostExecute(List success)
		{
			if (log != null) log.info("MCTSDK-OTG-OTGManager", "otg_populate  SCAN DONE ");
			// Cleared even when nothing was found; sourceModeActive is then left unchanged.
			ioBackupActive = false;
			if (true == itemsAdded)
			{
				sendProgressBroadcast(inventoryText, 50);
				sourceModeActive = true;
				database.populateOtgItems(photoItems, musicItems, videoItems, documentItems);
			}
		}
    	// keep the MTP device reference while the device is linked
    	@Override
  		protected void onPreExecute()
  		{
  			// Drops the MTP reference when the device is no longer linked, so a later
  			// doIosOtgBackup opens a fresh one.
  			mtpDevice = deviceLinked?mtpDevice:null;
  			// Only the items added from here on count for this scan.
  			itemsAdded = false;
  		}
    	@Override
  		protected void onCancelled()
  		{
  			mtpDevice = deviceLinked?mtpDevice:null;
  		}
	}

	//  Standard item scanner (when in SOURCE device mode.)
	// The purpose of this AsyncTask is to scan for standard items (like resp.status, etc.): it waits
	// for the source device's standard-item status files over MTP and turns them into pending
	// items. It returns 1 only when a full pass finds every listed item; any other outcome returns 0.
	class OtgStandardItemScanTask extends AsyncTask<MtpDevice, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(MtpDevice... device)
		{
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG SCAN", "OTGService:OtgStandardItemScanTask() : STARTED");
			// initialize
			scanDone = false;

			// scanDone is false for the whole standard scan, and the media scan may set it true at
			// the same time.
			Integer result = scanStandardItems();

			scanDone = true;
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "OTG SCAN TASK FINISHED");

			return result;
		} // function


		@Override
		protected void onPostExecute(Integer result)
		{
			if (log != null) log.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD ITEM SCAN DONE=%d", result);
			// Only a complete result fills the DB; deviceLinked is cleared either way, which lets
			// waitForIdle return once ioBackupActive is also false.
			if (result.intValue() == 1)
				database.populateOtgStandard(pendingItems);
			deviceLinked = false;
		}
    	// keep the MTP device reference while the device is linked
		@Override
  		protected void onPreExecute()
  		{
  			mtpDevice = deviceLinked?mtpDevice:null;
  		}
    	@Override
  		protected void onCancelled()
  		{
  			mtpDevice = deviceLinked?mtpDevice:null;
  		}

    private Integer scanStandardItems() {
        if(log != null)
            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD ITEM SCAN STARTED");
        pendingItems.clear();
        // Default inventory shown in broadcasts until the source's own standard status has been
        // read.
        inventoryText = "contacts.sync:1:1;sms.sync:1:1;mms.sync:1:1;calllogs.sync:1:1;";
        // Pending standard items carry the app cache folder as their folder path, not a device
        // path.
        String cachePath = (new StringBuilder()).append(context.getCacheDir()).append(File.separator).toString();
        int lastBadCount = 0;
        int retries = 0;
        do
        {
            List<MtpObjectInfo> responderFiles = listObjects(storageId, activeFolderHandle);
            // An empty or missing listing ends the polling at once with 0; no retry is spent.
            if(responderFiles == null || responderFiles.size() == 0)
                break;
            for(MtpObjectInfo info : responderFiles)
            {
                String name = info.getName();
                if(log != null)
                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  responderFileList: %s", name);
            }
            String standardStatus = retrieveStatusData("standard-items-status", responderFiles);
            if(standardStatus == null)
            {
                if(log != null)
                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD STATUS (not retrieved)");
            } else
            {
                standardStatus = standardStatus.trim();
                inventoryText = standardStatus;
                if(log != null)
                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD STATUS %s", standardStatus);
                boolean incomplete = false;
                // Entries are split on ';' and fields on ':', with whitespace around them dropped.
                // Example: "contacts.sync:120:3; sms.sync:40:3" sets contacts count 120 and sms
                // count 40, with both complete.
                List entries = Arrays.asList(inventoryText.split("\\s*;\\s*"));
                // Bad entries add up across passes; a retry is charged only when a pass finds new
                // bad entries.
                int badCount = lastBadCount;
                for(Object entryObject : entries)
                {
                    String entry = (String)entryObject;
                    if(log != null)
                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD ITEM STATUS %s", entry);
                    List fields = Arrays.asList(entry.split("\\s*:\\s*"));
                    if(fields.size() != 3)
                    {
                        incomplete = true;
                        badCount++;
                        if(log != null)
                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD BAD DATA");
                    } else
                    {
                        String category = (String)fields.get(0);
                        int count;
                        try
                        {
                            count = Integer.parseInt((String)fields.get(1));
                        }
                        catch(NumberFormatException numberformatexception)
                        {
                            incomplete = true;
                            badCount++;
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD BAD DATA");
                            continue;
                        }
                        String state = (String)fields.get(2);
                        // State "1" means the source is still working on that category, so the
                        // pass counts as incomplete without counting as bad data.
                        if(true == state.contentEquals("1"))
                            incomplete = true;
                        if(category.equals("contacts.sync"))
                        {
                            scanPhase = count;
                            // The contacts state "3" is recorded in videosScanned, sms, mms and
                            // attachments states in photosScanned, and the call-log state in
                            // musicScanned; these flags are reused for the standard categories.
                            videosScanned = state.contentEquals("3") ? true : false;
                        } else
                        if(category.equals("contacts.sync.nonTransferrable"))
                            scanCount = count;
                        else
                        if(category.equals("sms.sync"))
                        {
                            fileCounter = count;
                            photosScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("mms.sync"))
                        {
                            retryCount = count;
                            photosScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("mms.sync.attachments"))
                        {
                            lastError = count;
                            photosScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("calllogs.sync"))
                        {
                            progressOffset = count;
                            musicScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("settings.sync"))
                            syncOffset = count;
                        else
                        if(category.equals("application_shortcuts.sync"))
                        {
                            indexCursor = count;
                        } else
                        {
                            incomplete = true;
                            badCount++;
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD BAD CATEGORY NAME");
                        }
                    }
                }
                sendProgressBroadcast(inventoryText, 50);
                // Once the inventory is complete, the inner loop below never goes back to the
                // outer polling; it ends with 1 or 0.
                if(!incomplete)
                {
                    if(log != null)
                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD ITEM SCAN COMPLETED");
                    // Error count accumulated over all passes; a pass without new errors ends the scan.
                    int previousErrors = 0;
                    // The inner loop shares the retries counter with the outer one, so more than
                    // ten retries in total end the scan.
                    do
                    {
                        List<MtpObjectInfo> files = listObjects(storageId, activeFolderHandle);
                        if(files == null || files.size() == 0)
                        {
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  NO RESPONDER LIST2");
                            return Integer.valueOf(0);
                        }
                        for(MtpObjectInfo info : files)
                        {
                            String name = info.getName();
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  responderFileList: %s", name);
                        }

                        String sourceInfo = retrieveStatusData("sourceinfo-status", files);
                        if(sourceInfo != null)
                        {
                            sourceInfo.trim();
                            if(log != null)
                                log.info("MCTSDK-OTG-OTGManager", "(REMOTESOURCEINFO)  SourceInfo: %s", sourceInfo);
                        }
                        String itemsStatus = retrieveStatusData("getitems-status", files);
                        if(itemsStatus != null)
                            itemsStatus.trim();
                        int errors = previousErrors;
                        // Each pass rebuilds the pending list from scratch, so a retry never
                        // duplicates items.
                        pendingItems.clear();
                        String contactsStatus = retrieveStatusData("contacts-status", files);
                        String parts[];
                        if(contactsStatus != null)
                        {
                            contactsStatus.trim();
                            if(true == contactsStatus.contains("ready:"))
                            {
                                parts = contactsStatus.split(":");
                                if(parts.length == 2)
                                {
                                    String contactsName = parts[1];
                                    MtpObjectInfo contactsInfo = retrieveMtpObjectInfo(contactsName.trim(), files);
                                    if(contactsInfo != null)
                                    {
                                        // The position is the count taken from the standard
                                        // status, so the DB receives the item count together with
                                        // the file.
                                        addItem("contacts.sync", scanPhase, cachePath, contactsInfo, pendingItems, pendingItems);
                                        if(scanCount > 0)
                                            addItem("contacts.sync.nonTransferrable", scanCount, cachePath, contactsInfo, pendingItems, pendingItems);
                                    } else
                                    {
                                        errors++;
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD OBJECT");
                                    }
                                } else
                                {
                                    errors++;
                                    if(log != null)
                                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA1");
                                }
                            } else
                            if(true == contactsStatus.contains("denied:"))
                            {
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS DENIED ON SOURCE");
                                videosScanned = true;
                            } else
                            if(true == contactsStatus.contains("scanning"))
                            {
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA3");
                        }
                        String messagesStatus = retrieveStatusData("messages-status", files);
                        if(messagesStatus != null)
                        {
                            messagesStatus.trim();
                            if(true == messagesStatus.contains("ready:"))
                            {
                                parts = messagesStatus.split(":");
                                // Messages status must be "ready:<sms file>:<mms
                                // file>:<attachments file or none>"; every file that cannot be
                                // found in the listing counts as one error.
                                if(parts.length == 4)
                                {
                                    String smsName = parts[1];
                                    MtpObjectInfo smsInfo = retrieveMtpObjectInfo(smsName.trim(), files);
                                    if(smsInfo != null)
                                        addItem("sms.sync", fileCounter, cachePath, smsInfo, pendingItems, pendingItems);
                                    else
                                    {
                                        errors++;
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SMS BAD OBJECT");
                                    }
                                    String mmsName = parts[2];
                                    MtpObjectInfo mmsInfo = retrieveMtpObjectInfo(mmsName.trim(), files);
                                    if(mmsInfo != null)
                                    {
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS ADDED OBJECT count=%d", Integer.valueOf(retryCount));
                                        addItem("mms.sync", retryCount, cachePath, mmsInfo, pendingItems, pendingItems);
                                    } else
                                    {
                                        errors++;
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS BAD OBJECT");
                                    }
                                    String attachmentsName = parts[3].trim();
                                    // "none", in any case, means no attachments file, which is not
                                    // an error.
                                    if(!attachmentsName.equalsIgnoreCase("none"))
                                    {
                                        MtpObjectInfo attachmentsInfo = retrieveMtpObjectInfo(attachmentsName, files);
                                        if(attachmentsInfo != null)
                                        {
                                            if(log != null)
                                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS ATTACHMENTS ADDED OBJECT count=%d", Integer.valueOf(lastError));
                                            addItem("mms.sync.attachments", lastError, cachePath, attachmentsInfo, pendingItems, pendingItems);
                                        } else
                                        {
                                            errors++;
                                            if(log != null)
                                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD NO MMS ATTACHMENTS");
                                        }
                                    }
                                } else
                                {
                                    errors++;
                                    if(log != null)
                                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS_A BAD DATA1");
                                }
                            } else
                            if(true == messagesStatus.contains("denied:"))
                            {
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES DENIED ON SOURCE");
                                photosScanned = true;
                            } else
                            if(true == messagesStatus.contains("scanning"))
                            {
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA3");
                        }
                        String callsStatus = retrieveStatusData("calls-status", files);
                        if(callsStatus != null)
                        {
                            callsStatus.trim();
                            if(true == callsStatus.contains("ready:"))
                            {
                                parts = callsStatus.split(":");
                                if(parts.length == 2)
                                {
                                    String callsName = parts[1];
                                    MtpObjectInfo callsInfo = retrieveMtpObjectInfo(callsName.trim(), files);
                                    if(callsInfo != null)
                                        addItem("calllogs.sync", progressOffset, cachePath, callsInfo, pendingItems, pendingItems);
                                    else
                                    {
                                        errors++;
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD OBJECT");
                                    }
                                } else
                                {
                                    errors++;
                                    if(log != null)
                                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA1");
                                }
                            } else
                            if(true == callsStatus.contains("denied:"))
                            {
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS DENIED ON SOURCE");
                                musicScanned = true;
                            } else
                            if(true == callsStatus.contains("scanning"))
                            {
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA3");
                        }
                        String settingsStatus = retrieveStatusData("settings-status", files);
                        if(settingsStatus != null)
                        {
                            settingsStatus.trim();
                            // Settings has no denied case: anything other than "ready:" or
                            // "scanning" counts as an error.
                            if(true == settingsStatus.contains("ready:"))
                            {
                                parts = settingsStatus.split(":");
                                if(parts.length == 2)
                                {
                                    String settingsName = parts[1];
                                    MtpObjectInfo settingsInfo = retrieveMtpObjectInfo(settingsName.trim(), files);
                                    if(settingsInfo != null)
                                        addItem("settings.sync", syncOffset, cachePath, settingsInfo, pendingItems, pendingItems);
                                    else
                                    {
                                        errors++;
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD OBJECT");
                                    }
                                } else
                                {
                                    errors++;
                                    if(log != null)
                                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA1");
                                }
                            } else
                            if(true == settingsStatus.contains("scanning"))
                            {
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(log != null)
                                    log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA3");
                        }
                        // App shortcuts are read only when the backup was requested with auto
                        // transfer; a missing status file or object is not counted as an error.
                        if(backupRequested)
                        {
                            String shortcutsStatus = retrieveStatusData("appshortcuts-status", files);
                            if(shortcutsStatus != null)
                            {
                                shortcutsStatus.trim();
                                if(true == shortcutsStatus.contains("ready:"))
                                {
                                    parts = shortcutsStatus.split(":");
                                    if(parts.length == 2)
                                    {
                                        String shortcutsName = parts[1];
                                        MtpObjectInfo shortcutsInfo = retrieveMtpObjectInfo(shortcutsName.trim(), files);
                                        if(shortcutsInfo != null)
                                        {
                                            addItem("application_shortcuts.sync", indexCursor, cachePath, shortcutsInfo, pendingItems, pendingItems);
                                        } else
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD OBJECT : ASSUME THERE ARE NO SHORTCUTS");
                                    } else
                                    {
                                        errors++;
                                        if(log != null)
                                            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD DATA1");
                                    }
                                } else
                                if(true == shortcutsStatus.contains("scanning"))
                                {
                                    if(log != null)
                                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS INTERRUPTED ON SOURCE");
                                } else
                                {
                                    errors++;
                                    if(log != null)
                                        log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD DATA2");
                                }
                            } else
                            if(log != null)
                                log.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS NOT SUPPORTED BY SOURCE");
                        }
                        // errors started at the previous total, so equality means this pass found
                        // nothing new. Example: totals 2 then 2 return 1; totals 2 then 3 spend a
                        // retry and poll again after 5 s.
                        if(previousErrors == errors)
                            return Integer.valueOf(1);
                        retries++;
                        if(retries > 10)
                            return Integer.valueOf(0);
                        try
                        {
                            Thread.sleep(5000L);
                        }
                        catch(InterruptedException interruptedexception)
                        {
                            interruptedexception.printStackTrace();
                        }
                        previousErrors = errors;
                    } while(true);
                }
                // A pass with only state "1" entries finds no new bad entries and spends no retry,
                // so polling goes on for as long as the source keeps reporting progress.
                if(lastBadCount != badCount)
                {
                    retries++;
                    if(retries > 10)
                        return Integer.valueOf(0);
                }
                lastBadCount = badCount;
            }
            try
            {
                Thread.sleep(5000L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        } while(true);
        if(log != null)
            log.debug("MCTSDK-OTG-OTGManager", "otg_populate  NO RESPONDER LIST");
        return Integer.valueOf(0);
    }
	}// other task

/**
 * Writes one action file into the active responder folder, looking up the folder first if none is
 * known; the loop runs once and only serves as a block that can be left early.
 */
class OtgActionStartTask extends AsyncTask<String, Integer, Void>
{
    @Override
    protected Void doInBackground(String... data)
    {
        if (log != null) log.verbose("MCTSDK-OTG-APP", "OTG ACTION TRANSFER STARTED: %s", data[0]);

        for(;;)
        {
            if (null == activeFolderInfo)
            {
                // The lookup can block for about eleven seconds while it waits for the sending
                // side to create a responder-action file.
                if (null == findActiveResponderFolder())
                    break;
            }             
            // if still no responder folder... then do nothing
            if (null==activeFolderInfo)
                break;
            
            // the action file: action name as file name
            MtpObjectInfo mtpOutObjectInfo = new MtpObjectInfo.Builder()
                .setName(data[0])
                .setKeywords("")
                .setFormat(MtpConstants.FORMAT_UNDEFINED)
                .setCompressedSize(13)
                .setDateModified(System.currentTimeMillis())
                .build();
            String devname = getDeviceName();
            if (log != null) log.info("MCTSDK-OTG-APP", "OTG ACTION: CREATING PROXY ACTION FILE: %s", mtpOutObjectInfo.getName());
            // Goes to the storage and parent handle that findActiveResponderFolder recorded; the
            // send result is not checked.
            sendObject(devname, storageId, activeFolderHandle, mtpOutObjectInfo,
                    new ByteArrayInputStream("inventory.exp".getBytes()));
    
             
            if (log != null) log.verbose("MCTSDK-OTG-APP", "OTG ACTION TRANSFER DONE");
    
            break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (log != null) log.info("MCTSDK-OTG-OTGManager", "OTG-TARGET: ACTION DONE ");
        // Cleared even when no folder was found and nothing was written, so actionRunning only
        // tells whether a task is still running.
        actionRunning = false;
    }
}

	
}
