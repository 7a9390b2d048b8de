package com.minonia.mct.sdk.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.ParcelFileDescriptor;

import com.minonia.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the MTP devices attached over USB open and tells listeners when one comes or goes; wraps
 * the android.mtp calls by device name.
 */
public class MtpClient {

    private static final String ACTION_USB_PERMISSION = "com.minonia.mct.sdk.otg.USB_PERMISSION";

    public static Log log;
    public static Log logger;
    private static UsbManager staticUsbManager;

    private final Context context;
    private final UsbManager usbManager;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private final HashMap<String, MtpDevice> devices = new HashMap<String, MtpDevice>();
    private final PendingIntent permissionIntent;

    public interface Listener {
        void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice);

        void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice);

        /** The phone started (or stopped) answering as the OTG source. */
        default void sourceModeStarted() {
        }

        default void sourceModeStopped() {
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return;
            }
            String action = intent.getAction();
            synchronized (devices) {
                MtpDevice mtpDevice = devices.get(usbDevice.getDeviceName());
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || ACTION_USB_PERMISSION.equals(action)) {
                    if (mtpDevice == null) {
                        mtpDevice = openDevice(usbDevice);
                    }
                    if (mtpDevice != null) {
                        for (Listener listener : new ArrayList<Listener>(listeners)) {
                            listener.deviceAdded(usbDevice, mtpDevice);
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && mtpDevice != null) {
                    devices.remove(usbDevice.getDeviceName());
                    for (Listener listener : new ArrayList<Listener>(listeners)) {
                        listener.deviceRemoved(usbDevice, mtpDevice);
                    }
                    mtpDevice.close();
                }
            }
        }
    };

    /** Without a context (OTGManager.initialize(null, ...)) no USB device is watched or opened. */
    public MtpClient(Context context) {
        this.context = context;
        if (context == null) {
            this.usbManager = null;
            this.permissionIntent = null;
            return;
        }
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        staticUsbManager = usbManager;
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filter);
    }

    /** True for a device with a still-image (PTP/MTP) interface. */
    public static boolean isMtpDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE
                    && intf.getInterfaceSubclass() == 1 && intf.getInterfaceProtocol() == 1) {
                return true;
            }
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && "MTP".equals(intf.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasUsbPermission(UsbDevice device) {
        return staticUsbManager != null && device != null && staticUsbManager.hasPermission(device);
    }

    /** Opens the device, asking for USB permission first when it is missing; null when it fails. */
    public final MtpDevice openDevice(UsbDevice usbDevice) {
        if (usbDevice == null || usbManager == null) {
            return null;
        }
        if (!usbManager.hasPermission(usbDevice)) {
            usbManager.requestPermission(usbDevice, permissionIntent);
            return null;
        }
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            return null;
        }
        MtpDevice mtpDevice = new MtpDevice(usbDevice);
        if (!mtpDevice.open(connection)) {
            connection.close();
            return null;
        }
        synchronized (devices) {
            devices.put(usbDevice.getDeviceName(), mtpDevice);
        }
        return mtpDevice;
    }

    /** Asks the user for USB permission for the device when it is missing. */
    public final void prepareDevice(UsbDevice usbDevice) {
        if (usbDevice != null && usbManager != null && !usbManager.hasPermission(usbDevice)) {
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }

    /** Opens the device and tells the listeners it was added; false when it could not be opened. */
    public final boolean connectDevice(UsbDevice usbDevice) {
        MtpDevice mtpDevice = getDevice(usbDevice == null ? null : usbDevice.getDeviceName());
        if (mtpDevice == null) {
            mtpDevice = openDevice(usbDevice);
        }
        if (mtpDevice == null) {
            return false;
        }
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.deviceAdded(usbDevice, mtpDevice);
        }
        return true;
    }

    public final boolean attachDevice(UsbDevice usbDevice) {
        return connectDevice(usbDevice);
    }

    /** Takes the attached USB device as the OTG device: opens it as an MTP device. */
    public void setOtgDevice(UsbDevice usbDevice) {
        openDevice(usbDevice);
    }

    /** An Apple device (USB vendor 0x05ac): an iPhone, handled by the iOS backup path. */
    public static boolean isIosDevice(UsbDevice device) {
        return device != null && device.getVendorId() == 0x05ac;
    }

    public final void close() {
        try {
            if (context != null) {
                context.unregisterReceiver(usbReceiver);
            }
        } catch (IllegalArgumentException e) {
            // not registered
        }
        synchronized (devices) {
            for (MtpDevice device : devices.values()) {
                device.close();
            }
            devices.clear();
        }
    }

    /** Tells the other listeners that source mode started. */
    public void sourceModeStarted() {
        for (Listener listener : listenersExcept()) {
            listener.sourceModeStarted();
        }
    }

    public void sourceModeStopped() {
        for (Listener listener : listenersExcept()) {
            listener.sourceModeStopped();
        }
    }

    private List<Listener> listenersExcept() {
        List<Listener> others = new ArrayList<Listener>();
        synchronized (devices) {
            for (Listener listener : listeners) {
                if (listener != this) {
                    others.add(listener);
                }
            }
        }
        return others;
    }

    public final void addListener(Listener listener) {
        synchronized (devices) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(Listener listener) {
        synchronized (devices) {
            listeners.remove(listener);
        }
    }

    public final MtpDevice getDevice(String deviceName) {
        synchronized (devices) {
            return devices.get(deviceName);
        }
    }

    public final MtpDevice getDevice(int id) {
        synchronized (devices) {
            for (MtpDevice device : devices.values()) {
                if (device.getDeviceId() == id) {
                    return device;
                }
            }
        }
        return null;
    }

    public final List<MtpDevice> getDeviceList() {
        synchronized (devices) {
            return new ArrayList<MtpDevice>(devices.values());
        }
    }

    public final List<MtpStorageInfo> getStorageList(String deviceName) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return null;
        }
        int[] storageIds = device.getStorageIds();
        if (storageIds == null) {
            return null;
        }
        List<MtpStorageInfo> storageList = new ArrayList<MtpStorageInfo>(storageIds.length);
        for (int id : storageIds) {
            MtpStorageInfo info = device.getStorageInfo(id);
            if (info != null) {
                storageList.add(info);
            }
        }
        return storageList;
    }

    public final MtpObjectInfo getObjectInfo(String deviceName, int objectHandle) {
        MtpDevice device = getDevice(deviceName);
        return device == null ? null : device.getObjectInfo(objectHandle);
    }

    public final boolean deleteObject(String deviceName, int objectHandle) {
        MtpDevice device = getDevice(deviceName);
        return device != null && device.deleteObject(objectHandle);
    }

    /** Objects under a parent (0: the storage root). */
    public final List<MtpObjectInfo> getObjectList(String deviceName, int storageId, int objectHandle) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return null;
        }
        if (objectHandle == 0) {
            objectHandle = 0xFFFFFFFF;
        }
        int[] handles = device.getObjectHandles(storageId, 0, objectHandle);
        if (handles == null) {
            return null;
        }
        List<MtpObjectInfo> objectList = new ArrayList<MtpObjectInfo>(handles.length);
        for (int handle : handles) {
            MtpObjectInfo info = device.getObjectInfo(handle);
            if (info != null) {
                objectList.add(info);
            }
        }
        return objectList;
    }

    public final byte[] getObject(String deviceName, int objectHandle, int objectSize) {
        MtpDevice device = getDevice(deviceName);
        return device == null ? null : device.getObject(objectHandle, objectSize);
    }

    public final byte[] getThumbnail(String deviceName, int objectHandle) {
        MtpDevice device = getDevice(deviceName);
        return device == null ? null : device.getThumbnail(objectHandle);
    }

    public final boolean importFile(String deviceName, int objectHandle, String destPath) {
        MtpDevice device = getDevice(deviceName);
        return device != null && device.importFile(objectHandle, destPath);
    }

    /**
     * Creates an object under the parent folder and sends the stream as its data; true when the
     * device took it.
     */
    public final boolean sendObject(String deviceName, int storageId, int parentHandle, MtpObjectInfo info, InputStream data) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return false;
        }
        File tmp = null;
        try {
            tmp = File.createTempFile("mtp", ".out", context.getCacheDir());
            long size = 0;
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = data.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    size += read;
                }
            } finally {
                out.close();
            }
            MtpObjectInfo toSend = new MtpObjectInfo.Builder(info).setStorageId(storageId).setParent(parentHandle)
                    .setCompressedSize(size).build();
            MtpObjectInfo created = device.sendObjectInfo(toSend);
            if (created == null) {
                return false;
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                return device.sendObject(created.getObjectHandle(), size, pfd);
            } finally {
                pfd.close();
            }
        } catch (IOException e) {
            if (log != null) {
                log.error("MtpClient", "sendObject failed", e);
            }
            return false;
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
}
