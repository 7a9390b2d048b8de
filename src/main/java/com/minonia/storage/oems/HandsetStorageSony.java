package com.minonia.storage.oems;

import android.content.Context;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.HandsetStorageDetails.HANDSET_TYPE;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.Environment;
import com.minonia.storage.util.TextUtils;
import com.minonia.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * encapsulates the OEM-specific handset storage behavior of Sony handsets
 */
public class HandsetStorageSony extends HandsetStorage {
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

    private Method externalStorageDirectorySdMethod = null;
    private Method externalStorageStateSdMethod = null;
    /**
     * Set once in the constructor; true only when both reflected methods exist.
     */
    private boolean available = false;

    /**
     * constructor - passes input variables and initializes reflection
     * @param logIn input log
     * @param contextIn input Android context
     * @param environmentIn input Environment
     * @param fileFactoryIn input FileFactory
     * @param otherIn input HandsetStorageOther
     */
    public HandsetStorageSony(final Log logIn,
                              final Context contextIn,
                              final Environment environmentIn,
            final FileFactory fileFactoryIn,
            final HandsetStorageOther otherIn) {
        super(logIn);

        this.environment = environmentIn;
        this.context = contextIn;
        this.fileFactory = fileFactoryIn;
        this.other = otherIn;

        log.debug("HandsetStorageSony", "initReflection()");
        externalStorageDirectorySdMethod = super.findMethod(
                Environment.getFrameworkClass(), "getExternalStorageDirectory_SD", new Class[0]);
        externalStorageStateSdMethod = super.findMethod(
                Environment.getFrameworkClass(), "getExternalStorageState_SD", new Class[0]);

        boolean found = (externalStorageDirectorySdMethod != null)
                && (externalStorageStateSdMethod != null)
                ? true : false;
        available = found;
    }

    /**
     * is the Sony API available?
     * @return true if available; false if not
     */
    @Override
    public final boolean isAvailable() {
        // If methods null, then not available
        return available;
    }

    /**
     * determine the handset storage details for Sony handsets
     * @param details HandsetStorageDetails to update
     */
    public final void getHandsetStorageDetails(final HandsetStorageDetails details) {
        File externalStorageSdFile = null;
        String externalStorageSdPath = null;
        String externalStorageSdState = null;
        boolean fallbackToOfficial = false; // assume false

        details.setHandsetType(HANDSET_TYPE.SONY_NO_PHONE_STORAGE);
        details.setSupportsPhoneStorage(false); // assume false

        try {
            // A null method throws uncaught NullPointerException, so isAvailable must be checked
            // first.
            externalStorageSdFile = (File) externalStorageDirectorySdMethod.invoke(null);
            externalStorageSdPath = (externalStorageSdFile != null)
                    ? externalStorageSdFile.getAbsolutePath() : null;
            externalStorageSdState = (String) externalStorageStateSdMethod.invoke(null);

            if (externalStorageSdFile != null) { // Definitely "has phone storage"
                // "has phone storage"
                details.setHandsetType(HANDSET_TYPE.SONY_HAS_PHONE_STORAGE);
                details.setSupportsPhoneStorage(true);
                details.setExternalStorageDirectory(externalStorageSdFile);
                details.setExternalStorageState(externalStorageSdState);

                // "phone storage"
                File externalDir = Environment.getExternalStorageDirectory();
                String externalPath = (externalDir != null) ? externalDir.getAbsolutePath() : null;

                // Both paths must be non-empty and different; otherwise the SD API is treated as
                // giving fake results and HandsetStorageOther is used.
                if (!TextUtils.isEmpty(externalPath) && !TextUtils.isEmpty(externalStorageSdPath)
                        && !(externalPath.equals(externalStorageSdPath))) { // Not fallback to "other" (official) behavior
                    // "phone storage"
                    String externalState = Environment.getExternalStorageState();
                    details.setPhoneStorageDirectory(externalDir);
                    details.setPhoneStorageState(externalState);
                    details.setSupportsExternalStorage(true);

                    String packageName = context.getPackageName();
                    File appDirFile = context.getExternalFilesDir(null);
                    if ((appDirFile == null)
                            || TextUtils.isEmpty(appDirFile.getAbsolutePath())) {
                        // Fallback path under the SD root; phone fields are cleared so details
                        // look external-only.
                        String appDirPathName = String.format("/Android/data/%s/files",
                                packageName);
                        // Use the "external storage SD"
                        appDirFile = fileFactory.createChild(externalStorageSdFile,
                                appDirPathName);
                        // Make sure this looks like "external phone storage only"
                        details.setSupportsPhoneStorage(false);
                        details.setPhoneStorageDirectory((File) null);
                        details.setPhoneStorageState((String) null);
                        log.debug("HandsetStorageSony", "appDirFile fallback to %s", appDirFile);
                    }
                    // Where do we want the application data to be stored?
                    details.setApplicationStorageDirectory(appDirFile);
                } else { // Definitely fall back to "other" (official) code
                    log.debug("HandsetStorageSony", "Sony: Fake API results => Fall back");
                    fallbackToOfficial = true;
                }
            } else { // Null externalStorageSdFile -> fall back to the "other" method!
                fallbackToOfficial = true;
            }
        } catch (IllegalArgumentException ex) {
            log.debug("HandsetStorageSony", "getHandsetStorageDetails(): IllegalArgumentException");
            fallbackToOfficial = true;
        } catch (IllegalAccessException ex) {
            log.debug("HandsetStorageSony", "getHandsetStorageDetails(): IllegalAccessException");
            fallbackToOfficial = true;
        } catch (InvocationTargetException ex) {
            log.debug("HandsetStorageSony", "getHandsetStorageDetails(): InvocationTargetException");
            fallbackToOfficial = true;
        }

        // HandsetStorageOther overwrites whatever the try block had already set.
        if (fallbackToOfficial) {
            other.getHandsetStorageDetails(details);
        }
    }

}
