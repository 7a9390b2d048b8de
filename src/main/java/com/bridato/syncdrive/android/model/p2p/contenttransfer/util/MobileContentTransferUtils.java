package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers of the transfer screens: category lists and tallies, sizes and durations as text, free
 * space, the device's Wi-Fi address and the key derived from a pairing PIN.
 */
@Singleton
public class MobileContentTransferUtils {

    private static final String TAG = "MobileContentTransferUtils";

    private final Context mContext;
    private final Log mLog;
    private final WifiManager mWifiManager;

    @Inject
    public MobileContentTransferUtils(Context context, Log log, WifiManager wifiManager) {
        mContext = context;
        mLog = log;
        mWifiManager = wifiManager;
    }

    /** True for the message categories that the screens merge into "messages.sync". */
    public static boolean isMessageCategory(String categoryName) {
        return "messages.sync".equals(categoryName) || "sms.sync".equals(categoryName)
                || "mms.sync".equals(categoryName) || "mms.sync.attachments".equals(categoryName);
    }

    /** Categories that are transferred but never shown on their own. */
    public static boolean isHiddenCategory(String categoryName) {
        return categoryName != null && categoryName.endsWith(".attachments");
    }

    /** Tallies rebuilt from the categories of a transfer status. */
    public AllTransferableCategories getTransferableCategories(ItemCategory[] categories) {
        AllTransferableCategories tallies = new AllTransferableCategories();
        if (categories != null) {
            for (ItemCategory category : categories) {
                TransferableCategory tally = new TransferableCategory(category.getName(), category.getTotalFiles(),
                        category.getTotalBytes(), Math.max(0L, category.getTotalBytes() - category.getCompletedBytes()));
                tally.setTransferredFiles(category.getCompletedFiles());
                tallies.add(tally);
            }
        }
        return tallies;
    }

    /** The visible categories of a set of tallies. */
    public List<ItemCategory> getItemCategories(AllTransferableCategories tallies) {
        List<ItemCategory> result = new ArrayList<ItemCategory>();
        if (tallies != null) {
            for (int i = 0; i < tallies.size(); i++) {
                TransferableCategory tally = tallies.get(i);
                if (!isHiddenCategory(tally.getName())) {
                    long size = tally.getSizeInBytes();
                    result.add(new ItemCategory(tally.getName(), tally.getCount(), tally.getTransferredFiles(), 0,
                            size, Math.max(0L, size - tally.getRemaining())));
                }
            }
        }
        return result;
    }

    /** The categories that are shown. */
    public List<ItemCategory> getVisibleCategories(List<ItemCategory> categories) {
        return filterCategories(categories);
    }

    /** Whether a category is left out of the lists. */
    public boolean isExcludedCategory(String categoryName) {
        return isHiddenCategory(categoryName);
    }

    public List<ItemCategory> filterCategories(List<ItemCategory> categories) {
        List<ItemCategory> result = new ArrayList<ItemCategory>();
        if (categories != null) {
            for (ItemCategory category : categories) {
                if (!isHiddenCategory(category.getName())) {
                    result.add(category);
                }
            }
        }
        return result;
    }

    public List<ItemCategory> getCategories(List<ItemCategory> categories) {
        return categories == null ? Collections.<ItemCategory>emptyList() : new ArrayList<ItemCategory>(categories);
    }

    /** An ETA in milliseconds as text. */
    public String formatEta(long etaMillis) {
        return formatDuration(etaMillis);
    }

    /** Milliseconds as "H:MM:SS", or "M:SS" under an hour. */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Bytes as text with their unit, e.g. 1536 -> "1.5 KB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024d && unit < units.length - 1) {
            value /= 1024d;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Bytes as megabytes without the unit (the caller appends it). */
    public static String formatFileSize(long bytes) {
        return String.format(Locale.US, "%.1f", bytes / (1024d * 1024d));
    }

    /** The root under which received content is stored. */
    public File getStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /** Working folder of an OTG transfer. */
    public File getTransferDirectory() {
        return getStorageDirectory();
    }

    public File getTempDirectory() {
        return mContext.getCacheDir();
    }

    public long getAvailableBytes(File directory) {
        try {
            StatFs statFs = new StatFs(directory.getAbsolutePath());
            return statFs.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            mLog.d(TAG, "no free space known for %s", directory);
            return 0L;
        }
    }

    public long getAvailableSpace(File directory) {
        return getAvailableBytes(directory);
    }

    public long getFreeSpace(File directory) {
        return getAvailableBytes(directory);
    }

    /** The SSID of the Wi-Fi network this device is on, or null. */
    public String getConnectedSsid(Context context) {
        return SsidGetter.getInstance().getSsid(mWifiManager, mLog);
    }

    /** Tells the user to join the same network as the other phone. */
    public String getConnectionTip(Context context) {
        String ssid = getConnectedSsid(context);
        return context.getString(R.string.connection_tip, ssid == null ? "" : ssid);
    }

    /** This device's IPv4 address on the local network, or null. */
    public String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            mLog.d(TAG, "getIpAddress: %s", e);
        }
        return null;
    }

    /**
     * The key both phones derive from the pairing PIN (hex SHA-256 of its digits); with rawPin the
     * digits themselves are the key.
     */
    public static String getEncryptionKey(String pin, boolean rawPin) {
        String digits = pin == null ? "" : pin.replaceAll("[^0-9]", "");
        if (rawPin) {
            return digits;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(digits.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key for a PIN typed on the receiving phone; the same as the sender's. */
    public static String decodePin(String pin, boolean rawPin) {
        return getEncryptionKey(pin, rawPin);
    }
}
