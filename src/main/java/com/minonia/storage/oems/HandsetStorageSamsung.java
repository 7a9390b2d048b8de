package com.minonia.storage.oems;

import android.content.Context;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.HandsetStorageDetails.HANDSET_TYPE;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * encapsulates the OEM-specific handset storage behavior of Samsung handsets
 */
public class HandsetStorageSamsung extends HandsetStorage {
	/**
     * helper class for retrieving Environment values
     */
    private final Environment environment;
    /**
     * Android context
     */
    private final Context context;
    /**
     * helper class for handling the fallback cases
     */
    private final HandsetStorageOther other;
    /**
     * Factory for creating File objects
     */
    private final FileFactory fileFactory;

    private Method externalMemoryStatusMethod = null;
    private Method internalMemoryStatusMethod = null;
    private Method externalStorageDirectorySdMethod = null;
    private Method externalStorageStateSdMethod = null;
    /**
     * Set once in the constructor; true only if all four reflected methods were found.
     */
    private boolean available = false;
    
    /**
     * constructor - passes input variables and initializes reflection
     * @param logIn input log
     * @param contextIn input Android context
     * @param environmentIn input Environment
     * @param fileFactSory input FileFactory
     * @param otherIn input HandsetStorageOther
     */
    public HandsetStorageSamsung(final Log logIn,
                                 final Context contextIn,
                                 final Environment environmentIn,
                                 final FileFactory fileFactSory,
                                 final HandsetStorageOther otherIn) {
    	super(logIn);
    	this.context = contextIn;
        this.environment = environmentIn;
        this.fileFactory = fileFactSory;
        this.other = otherIn;

        log.debug("HandsetStorageSamsung", "initReflection()");
        externalMemoryStatusMethod = super.findMethod(
                Environment.getFrameworkClass(), "getExternalMemoryStatus", new Class[0]);
        internalMemoryStatusMethod = super.findMethod(
                Environment.getFrameworkClass(), "getInternalMemoryStatus", new Class[0]);
        externalStorageDirectorySdMethod = super.findMethod(
                Environment.getFrameworkClass(), "getExternalStorageDirectorySd", new Class[0]);
        externalStorageStateSdMethod = super.findMethod(
                Environment.getFrameworkClass(), "getExternalStorageStateSd", new Class[0]);

        boolean found = ((externalMemoryStatusMethod != null) && (internalMemoryStatusMethod != null)
                && (externalStorageDirectorySdMethod != null) && (externalStorageStateSdMethod != null))
                ? true : false;
        available = found;
    	
    }
    
    /**
     * is the Samsung API available?
     * @return true if available; false if not
     */
    @Override
    public final boolean isAvailable() {
    	// If any values are null -> not available
    	return available;

    }

    /**
     * determine the handset storage details for Samsung handsets
     * @param details HandsetStorageDetails to update
     */
    public final void getHandsetStorageDetails(final HandsetStorageDetails details) {
        File externalStorageSdFile = null;
        String externalStorageSdPath = null;
        String externalStorageSdState = null;
        boolean fallbackToOfficial = false; // assume false

        details.setHandsetType(HANDSET_TYPE.SAMSUNG_NO_PHONE_STORAGE);
        details.setSupportsPhoneStorage(false); // assume false

        try {
            // A null method here would throw NullPointerException, which is not caught, so callers
            // must check isAvailable first.
            externalStorageSdFile = (File) externalStorageDirectorySdMethod.invoke(null);
            externalStorageSdPath = (externalStorageSdFile != null)
                    ? externalStorageSdFile.getAbsolutePath() : null;
            externalStorageSdState = (String) externalStorageStateSdMethod.invoke(null);

            if (externalStorageSdFile != null) { // Definitely "has phone storage"
                details.setHandsetType(HANDSET_TYPE.SAMSUNG_HAS_PHONE_STORAGE);
                details.setSupportsPhoneStorage(true);
                details.setExternalStorageDirectory(externalStorageSdFile);
                details.setExternalStorageState(externalStorageSdState);

                // "phone storage"
                File externalDir = Environment.getExternalStorageDirectory();
                String externalPath = (externalDir != null) ? externalDir.getAbsolutePath() : null;

                // A null or zero-length root, or the same path from both APIs, means the SD API
                // adds nothing, so HandsetStorageOther is used. File.length() measures file size,
                // not path length.
                if ((externalDir == null)
                        || ((externalDir != null) && (externalDir.length() == 0))
                        || (externalStorageSdPath.length() == 0)
                        // Both interfaces give the same result
                        || (externalPath.equals(externalStorageSdPath))) {
                    log.debug("HandsetStorageSamsung", "Samsung: Fake API results => Fall back");
                    fallbackToOfficial = true;
                } else { // Not fallback to "other" (official) behavior
                    p_setExternalAndPhoneStorageDirectories(details, externalDir, externalStorageSdFile);
                }
            } else { // Null externalStorageSdFile -> fall back to the "other" method!
                fallbackToOfficial = true; // fall back to "other" (official) code
            }
        } catch (IllegalArgumentException ex) {
            log.debug("HandsetStorageSamsung", "getHandsetStorageDetails(): IllegalArgumentException");
            fallbackToOfficial = true;
        } catch (IllegalAccessException ex) {
            log.debug("HandsetStorageSamsung", "getHandsetStorageDetails(): IllegalAccessException");
            fallbackToOfficial = true;
        } catch (InvocationTargetException ex) {
            log.debug("HandsetStorageSamsung", "getHandsetStorageDetails(): InvocationTargetException");
            fallbackToOfficial = true;
        }

        // Fields set earlier in the try block are left for HandsetStorageOther to overwrite.
        if (fallbackToOfficial) {
            other.getHandsetStorageDetails(details);
        }
    }

    /**
     * Helper method for getHandsetStorageDetails()
     * @param details HandsetStorageDetails
     * @param externalDir File
     * @param externalStorageSdFile File
     */
    private void p_setExternalAndPhoneStorageDirectories(final HandsetStorageDetails details,
                                                         final File externalDir,
                                                         final File externalStorageSdFile) {
        // "phone storage"
        String externalState = Environment.getExternalStorageState();

        // The standard external directory is the "phone" storage; the SD method result stays as
        // external storage.
        details.setPhoneStorageDirectory(externalDir);
        details.setPhoneStorageState(externalState);
        details.setSupportsExternalStorage(true);

        String packageName = context.getPackageName();
        File appDirFile = context.getExternalFilesDir(null);
        if ((appDirFile == null)
                || (appDirFile.getAbsolutePath().length() == 0)) {
            // Synthetic path under the SD root, e.g. "<sd>/Android/data/pkg/files"; phone fields
            // are then cleared so details show external storage only.
            String appDirPathName = String.format("/Android/data/%s/files", packageName);
            // Use the "external storage SD"
            appDirFile = fileFactory.createChild(externalStorageSdFile, appDirPathName);
            // Make sure this looks like "external phone storage only"
            details.setSupportsPhoneStorage(false);
            details.setPhoneStorageDirectory((File) null);
            details.setPhoneStorageState((String) null);
            log.debug("HandsetStorageSamsung", "appDirFile fallback to %s", appDirFile);
        }
        // Where do we want the application data to be stored?
        details.setApplicationStorageDirectory(appDirFile);
    }

}
