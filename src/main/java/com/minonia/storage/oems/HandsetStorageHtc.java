package com.minonia.storage.oems;

import android.content.Context;
import android.text.TextUtils;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.HandsetStorageDetails.HANDSET_TYPE;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * encapsulates the OEM-specific handset storage behavior of HTC handsets
 */
public class HandsetStorageHtc extends HandsetStorage {
    /**
     * Factory for creating File objects
     */
    private final FileFactory fileFactory;
    /**
     * helper class for retrieving Environment values
     */
    private final Environment environment;
    /**
     * Android context
     */
    private final Context context;
    /**
     * helper class for handling official Android API cases
     */
    private final HandsetStorageOfficial official;

    /**
     * Each method is null when the framework class lacks it; invoking a null one would throw
     * NullPointerException, so use is gated by the availability flags.
     */
    private Method supportedStoragesMethod = null;
    private Method phoneStorageStateMethod = null;
    private Method phoneStorageDirectoryMethod = null;
    private boolean altPhoneStorageAvailable = false;

    private Method hasRemovableSlotMethod = null;
    private Method removableStorageDirectoryMethod = null;
    private Method removableStorageStateMethod = null;
    private boolean altRemovableStorageAvailable = false;

    /**
     * constructor - passes input variables and initializes reflection
     * @param logIn input log
     * @param contextIn input Android context
     * @param environmentIn input Environment
     * @param fileFactSory input FileFactory
     * @param officialIn input HandsetStorageOfficial
     */
    public HandsetStorageHtc(final Log logIn, final Context contextIn,
                             final Environment environmentIn, final FileFactory fileFactSory,
                             final HandsetStorageOfficial officialIn) {
        super(logIn);
        this.fileFactory = fileFactSory;
        this.environment = environmentIn;
        this.context = contextIn;
        this.official = officialIn;

        log.debug("HandsetStorageHtc", "InitReflection()");
        // Older HTC API: supported storages and phone storage directory
        supportedStoragesMethod = super.findMethod(
                Environment.getFrameworkClass(), "getSupportedStorages", new Class[0]);
        phoneStorageStateMethod = super.findMethod(
                Environment.getFrameworkClass(), "getPhoneStorageState", new Class[0]);
        phoneStorageDirectoryMethod = super.findMethod(
                Environment.getFrameworkClass(), "getPhoneStorageDirectory", new Class[0]);
        // The older API counts only when all three methods exist, because the older-API branch
        // invokes all of them.
        altPhoneStorageAvailable = ((supportedStoragesMethod != null)
                && (phoneStorageStateMethod != null)
                && (phoneStorageDirectoryMethod != null)) ? true : false;

        // Newer HTC API: removable storage slot and removable storage directory
        hasRemovableSlotMethod = super.findMethod(
                Environment.getFrameworkClass(), "hasRemovableStorageSlot", new Class[0]);
        removableStorageDirectoryMethod = super.findMethod(
                Environment.getFrameworkClass(), "getRemovableStorageDirectory", new Class[0]);
        removableStorageStateMethod = super.findMethod(
                Environment.getFrameworkClass(), "getRemovableStorageState", new Class[0]);
        // The newer API likewise needs all three methods, since detectDualStorageAlt invokes each
        // without null checks.
        altRemovableStorageAvailable =
            ((hasRemovableSlotMethod == null)
                    || (removableStorageDirectoryMethod == null)
                    || (removableStorageStateMethod == null)) ? false : true;
    }

    /**
     * is the OEM HTC API available?
     * @return true if available; false if not
     */
    @Override
    public final boolean isAvailable() {
        // True if either HTC API set is complete; getHandsetStorageDetails picks which one to
        // use.
        return (altPhoneStorageAvailable || altRemovableStorageAvailable);
    }

    /**
     * Detect dual storages using HTC's removable storage API.
     * @param details input HandsetStorageDetail
     * @return true if detected; false if not
     */
    private boolean detectDualStorageAlt(final HandsetStorageDetails details) {
        // On any reflection failure this stays false and details are left as the caller set them.
        boolean result = false; // assume false

        try {
            // Query the removable storage API
            Boolean hasRemovableStorageSlot = (Boolean) hasRemovableSlotMethod.invoke(null);
            // A null Boolean from the framework counts as no removable slot.
            boolean hasRemovableSlot = ((hasRemovableStorageSlot != null)
                    && hasRemovableStorageSlot) ? true : false;
            File removableStorageDirectory = (File) removableStorageDirectoryMethod.invoke(null);
            String removableState = (String) removableStorageStateMethod.invoke(null);
            String removableStorageDirectoryPathName = (removableStorageDirectory == null)
                    ? "" : removableStorageDirectory.getAbsolutePath();
            log.debug("HandsetStorageHtc",
                    "getHandsetStorageDetailsAlt(): hasRemovableStorageSlot=%b, removableStorageDirectory=%s, removableStorageState=%s",
                    hasRemovableSlot, removableStorageDirectoryPathName, removableState);

            // Get the "official" external storage root
            File officialStorageDirectory = getRealExternalRoot();
            String officialState = Environment.getExternalStorageState();
            String officialStorageDirectoryPathName = (officialStorageDirectory == null)
                    ? "" : officialStorageDirectory.getAbsolutePath();

            // Prepare for finding whether we should say we detected dual storages
            boolean hasBothStorages = false; // assume false

            // Do we potentially have dual storages?
            if (hasRemovableSlot
                    && !TextUtils.isEmpty(removableStorageDirectoryPathName)) {
                // "/mnt/extsdcard/external_sd" vs "/mnt/sdcard/"
                // remove last forward slash (should be at the end)
                removableStorageDirectoryPathName = stripTrailingSlash(
                        removableStorageDirectoryPathName);
                // "/mnt/extsdcard/external_sd" vs "/mnt/sdcard"
                String strippedOfficialPathName = stripTrailingSlash(
                        officialStorageDirectoryPathName);

                // Split into path segments & grab the last one
                String[] removableStorageDirectorySegments = removableStorageDirectoryPathName.split("/");
                // Only the last path segments are compared, e.g. "external_sd" vs "sdcard" counts
                // as two storages, while "/mnt/sdcard" vs "/storage/SDCARD" does not, because the
                // comparison ignores case.
                String[] officialStorageDirectorySegments = strippedOfficialPathName.split("/");
                // Splitting "/" or "" leaves an empty or one-empty-element array, so a segment may
                // be null or empty; the isEmpty checks below reject both.
                String removableLastSegment = lastPathSegment(removableStorageDirectorySegments);
                String officialLastSegment = lastPathSegment(officialStorageDirectorySegments);

                // "/mnt/extsdcard/external_sd" vs "/mnt/sdcard"
                // last paths aren't empty and aren't identical
                boolean lastSegmentsAreDifferent =
                    (!TextUtils.isEmpty(removableLastSegment)
                            && !TextUtils.isEmpty(officialLastSegment)) && !(removableLastSegment
                            .equalsIgnoreCase(officialLastSegment))
                            ? true : false;
                // If last paths aren't identical, then we can safely
                // assume there's dual storages
                if (lastSegmentsAreDifferent) {
                    // If this is true, then we consider that to be a case of
                    // having dual storages
                    hasBothStorages = true;
                }
            }

            log.debug("HandsetStorageHtc",
                "getHandsetStorageDetailsAlt(): officialStorageDirectory=%s, officialStorageState=%s, hasBothStorages=%b",
                officialStorageDirectoryPathName, officialState, hasBothStorages);

            if (hasBothStorages) {
                // The removable card becomes "external" and the official root becomes "phone"
                // storage, which reverses their roles compared with the older-API branch.
                details.setExternalStorageDirectory(removableStorageDirectory);
                details.setExternalStorageState(removableState);
                details.setPhoneStorageDirectory(officialStorageDirectory);
                details.setPhoneStorageState(officialState);
                // do everything else we do normally
                details.setHandsetType(HANDSET_TYPE.HTC_HAS_PHONE_STORAGE);
                details.setSupportsPhoneStorage(true);
                details.setSupportsExternalStorage(true);

                // Where do we want the application data to be stored?
                File appDirFile = context.getExternalFilesDir(null);
                if ((appDirFile == null)
                        || TextUtils.isEmpty(appDirFile.getAbsolutePath())) {
                    // Synthetic fallback path under the phone storage root, e.g.
                    // "<root>/Android/data/com.example/files".
                    final String dirFormat = "/Android/data/%s/files";
                    String t_packageName = context.getPackageName();
                    if (details.getPhoneStorageDirectory() != null) {
                        String appDirPathName = String.format(dirFormat, t_packageName);
                        appDirFile = fileFactory.createChild(details
                                .getPhoneStorageDirectory(), appDirPathName);
                        log.debug("HandsetStorageHtc", "setApplicationStorageDirectoryAlt(): "
                                + "getExternalFilesDir did not work, using "
                                + "synthetic value: %s", appDirFile.getAbsolutePath());
                    } else {
                        log.debug("HandsetStorageHtc", "setApplicationStorageDirectoryAlt(): "
                                + "Could not set the application storage directory");
                    }
                }
                // This may still be null when both getExternalFilesDir and the phone directory are
                // unavailable.
                details.setApplicationStorageDirectory(appDirFile);

                result = true; // detected dual storages
                log.debug("HandsetStorageHtc", // announce detected dual storages
                        "getHandsetStorageDetailsAlt() detected two storages");
            }
        } catch (IllegalArgumentException ex) {
            log.debug("HandsetStorageHtc",
                    "getHandsetStorageDetailsAlt(): IllegalArgumentException");
        } catch (IllegalAccessException ex) {
            log.debug("HandsetStorageHtc",
                    "getHandsetStorageDetailsAlt(): IllegalAccessException");
        } catch (InvocationTargetException ex) {
            log.debug("HandsetStorageHtc",
                    "getHandsetStorageDetailsAlt(): InvocationTargetException");
        }

        return result;
    }

    /**
     * Get the last path segment from an array of them
     * @param pathSegments to use
     * @return String last Path Segment (or null if not possible
     */
    private static String lastPathSegment(final String[] pathSegments) {
        // Null only for an empty array; a trailing empty element is returned as "".
        String result = null; // assume failure

        int end = pathSegments.length;
        if (end > 0) {
            result = pathSegments[(end - 1)]; // last one (if any)
        }

        return result;
    }

    /**
     * Get rid of an ending forward slash
     * @param path input value
     * @return path possibly with trailing forward slash removed
     */
    private static String stripTrailingSlash(final String path) {
        String result = path; // assume no trailing forward slash

        // Removes one trailing slash only, so "/a//" becomes "/a/". A null path throws
        // NullPointerException.
        String stripMe = "/";
        if (path.endsWith(stripMe)) {
            result = path.substring(0, (path.length() - stripMe.length()));
        }

        return result;
    }

    /**
     * determine the handset storage details for HTC handsets
     * @param details HandsetStorageDetails to update
     */
    public final void getHandsetStorageDetails(final HandsetStorageDetails details) {
        // Defaults are written first so every path, including exceptions, leaves a consistent "no
        // phone storage" type.
        details.setHandsetType(HANDSET_TYPE.HTC_NO_PHONE_STORAGE);
        details.setSupportsPhoneStorage(false); // assume false

        // Short-circuit: the dual-storage probe runs, and writes to details, only when the newer
        // API is complete.
        boolean isAltDetectedBothStorages = ((altRemovableStorageAvailable)
                && detectDualStorageAlt(details)) ? true : false;

        // Neither HTC API produced a result, so the official Android values overwrite details
        // entirely.
        if ((!altPhoneStorageAvailable) && !isAltDetectedBothStorages) {
            log.debug("HandsetStorageHtc",
                "!mActive && !isAltDetectedBothStorages => falling back to official APIs");
            official.getHandsetStorageDetails(details);
        } else {
            // If the newer API already filled details, the older API is skipped so it cannot
            // overwrite them.
            if (altPhoneStorageAvailable && !isAltDetectedBothStorages) {
                try {
                    log.debug("HandsetStorageHtc",
                        "mActive && !isAltDetectedBothStorages => Trying the older HTC APIs");

                    // set supportStorage to all storage
                    final int supportStorage = (Integer) supportedStoragesMethod.invoke(null);
                    // flag value 2 marks phone storage support
                    boolean booleanSupportStorage = ((supportStorage
                            & 2) > 0) ? true : false;

                    // if booleanSupportStorage is true set phone storage directory
                    File phoneDir =
                        (booleanSupportStorage) ? (File) phoneStorageDirectoryMethod.invoke(null)
                                : (File) null;
                    // Phone storage is claimed only when the directory exists, not merely when
                    // flag bit 2 is set.
                    if (phoneDir != null) {
                        details.setHandsetType(HANDSET_TYPE.HTC_HAS_PHONE_STORAGE);
                        details.setSupportsPhoneStorage(true);
                    }
                    // if booleanSupportStorage is true set phone storage state
                    String phoneStorageState =
                        (booleanSupportStorage) ? (String) phoneStorageStateMethod.invoke(null)
                        : "";

                    details.setSupportsExternalStorage(true);
                    details.setPhoneStorageDirectory(phoneDir);
                    details.setPhoneStorageState(phoneStorageState);

                    details.setExternalStorageDirectory(getRealExternalRoot());
                    details.setExternalStorageState(Environment.getExternalStorageState());

                    // Where do we want the application data to be stored?
                    File appDirFile = context.getExternalFilesDir(null);
                    if ((appDirFile == null)
                            || TextUtils.isEmpty(appDirFile.getAbsolutePath())) {
                        final String dirFormat = "/Android/data/%s/files";
                        String t_packageName = context.getPackageName();
                        if (phoneDir != null) {
                            String appDirPathName = String.format(dirFormat, t_packageName);
                            appDirFile = fileFactory.createChild(phoneDir, appDirPathName);
                        } else {
                            String appDirPathName = String.format(dirFormat, t_packageName);
                            appDirFile = fileFactory.createChild(
                                    details.getExternalStorageDirectory(), appDirPathName);
                            // Without a phone directory the app directory falls back to external
                            // storage, and the phone fields are cleared so details look
                            // external-only.
                            details.setSupportsPhoneStorage(false);
                            details.setPhoneStorageDirectory((File) null);
                            details.setPhoneStorageState((String) null);
                            log.debug("HandsetStorageHtc", "appDirFile fallback to %s", appDirFile);
                        }
                    }
                    details.setApplicationStorageDirectory(appDirFile);

                } catch (IllegalArgumentException ex) {
                    log.debug("HandsetStorageHtc", "getHandsetStorageDetails(): IllegalArgumentException");
                } catch (IllegalAccessException ex) {
                    log.debug("HandsetStorageHtc", "getHandsetStorageDetails(): IllegalAccessException");
                } catch (InvocationTargetException ex) {
                    log.debug("HandsetStorageHtc", "getHandsetStorageDetails(): InvocationTargetException");
                }
            } // else isAltDetectedBothStorages => Skip
        }
    }

    /**
     * Determine the real external storage root, derived from the application's
     * private external files folder when it differs from the reported root.
     * @return the external storage root
     */
    private File getRealExternalRoot() {
        // Worked example: root "/mnt/sdcard", private folder
        // "/storage/sdcard0/Android/data/pkg/files" gives "/storage/sdcard0" as the real root.
        File result = null;

        File externalRoot = Environment.getExternalStorageDirectory();
        String externalRootPath = (externalRoot == null) ? null : externalRoot
                .getAbsolutePath();

        File privateFolder = context.getExternalFilesDir(null);
        String privateFolderPath = (privateFolder == null) ? null : privateFolder
                .getAbsolutePath();

        log.debug("HandsetStorageHtc", "externalRoot: %s, privateFolder: %s",
                externalRootPath, privateFolderPath);

        if ((privateFolder == null) || (privateFolderPath == null)) {
            result = externalRoot;
        } else {
            final String packageName = "/Android/data/";

            // externalRootPath is non-null here only when getExternalStorageDirectory returned a
            // file; a null root throws NullPointerException.
            boolean hasTrailingForwardSlash = externalRootPath.endsWith("/") ? true
                    : false;

            int offset = privateFolderPath.indexOf(packageName);
            if (offset == -1) {
                result = externalRoot;
            } else {
                int positionStart = 0; // start of substring

                int position = offset; // chars before "packageName" string
                if (hasTrailingForwardSlash) {
                    // Keeps the slash before "Android" so the prefix matches a root that ends in
                    // "/", e.g. "/mnt/sdcard/".
                    position++; // add one to position if trailing slash
                }
                String realExternalRootPath = privateFolderPath.substring(
                        positionStart, position);
                if (externalRootPath.equalsIgnoreCase(realExternalRootPath)) {
                    result = externalRoot;
                    log.debug("HandsetStorageHtc", "same external root");
                } else {
                    log.debug("HandsetStorageHtc",
                            "externalRoot: %s, realExternalRootPath: %s",
                            externalRootPath, realExternalRootPath);
                    result = new File(realExternalRootPath);
                }
            }
        }

        return result;
    }

}
