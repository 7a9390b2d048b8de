/*
 * Reports dual storage on Motorola handsets when the vendor's alternate external storage directory
 * exists, and fills a HandsetStorageDetails with the standard external storage as phone storage
 * and the alternate directory as external storage. isAvailable runs its probe once and caches the
 * answer in two fields, so later calls return the first result even if storage is mounted or
 * removed afterward. getHandsetStorageDetails does not consult that cache itself, and if any step
 * throws it hands the whole job to the fallback helper.
 */
package com.minonia.storage.oems;

import android.content.Context;

import com.motorola.android.storage.MotoEnvironment;
import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.HandsetStorageDetails.HANDSET_TYPE;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;

/**
 * encapsulates the OEM-specific handset storage behavior of Motorola handsets
 */
public class HandsetStorageMotorola extends HandsetStorage {

    /**
     * Set on the first isAvailable call, so the probe runs at most once per instance.
     */
    private boolean multipleStoragesChecked = false;
	/**
	 * Cached probe result, meaningful only once multipleStoragesChecked is true.
	 */
	private boolean multipleStorages = false;
    private final Context context;
    private final Environment environment;
    /**
     * Fallback that fills the details when the Motorola calls throw.
     */
    private final HandsetStorageOther other;
    /**
     * Only tested for null in isAvailable, because the storage lookups go through static
     * MotoEnvironment methods.
     */
    private final MotoEnvironment motoEnvironment;

    /**
     * constructor - passes input variables
     * @param logIn input log
     * @param contextIn input Android context
     * @param environmentIn input Environment
     * @param moto input MotoEnvironment
     * @param otherIn input HandsetStorageOther
     */
    public HandsetStorageMotorola(final Log logIn, final Context contextIn,
                                  final Environment environmentIn, final MotoEnvironment moto, final HandsetStorageOther otherIn) {
        super(logIn);
        this.other = otherIn;
        this.context = contextIn;
        this.environment = environmentIn;
        this.motoEnvironment = moto;
    }

    /**
     * is the Motorola API available?
     * @return true if available; false if not
     */
    @Override
    public final boolean isAvailable() {
    	
    	if (multipleStoragesChecked == false) {
	    	// The flag is set before probing, so an exception from the probe still leaves later
	    	// calls returning false.
	    	multipleStoragesChecked = true;
	        log.debug("HandsetStorageMotorola", "hasMultipleStorages beg");
	        boolean hasMultipleStorages = false; // assume false
	        // Assigned inside the condition, where short-circuiting means exists() is only called
	        // on a non-null directory.
	        File storageDirFile = null;
	
	        /**
	         * Check that we have the Motorola APIs
	         */
	        if ((motoEnvironment != null)
	                && ((storageDirFile = MotoEnvironment.getExternalAltStorageDirectory()) != null)
	                && (storageDirFile.exists())) {
	            log.debug("HandsetStorageMotorola", "hasMultipleStorages: True");
	            hasMultipleStorages = true;
	        }
	        
	        log.debug("HandsetStorageMotorola", "hasMultipleStorages end");
	        
	        multipleStorages = hasMultipleStorages;
    	}
        
    	// Return the result
        return multipleStorages;
    }

    /**
     * determine the handset storage details for Motorola handsets
     * @param details HandsetStorageDetails to update
     */
    public final void getHandsetStorageDetails(final HandsetStorageDetails details) {
        log.debug("HandsetStorageMotorola", "getHandsetStorageDetails beg");
        try {
            // "internal" phone storage
            File phoneStorageFile = Environment.getExternalStorageDirectory();
            String phoneStorageState = Environment.getExternalStorageState();
            details.setPhoneStorageDirectory(phoneStorageFile);
            details.setPhoneStorageState(phoneStorageState);

            // Any exception from here on leaves the phone storage fields already written, unless
            // the fallback replaces them.
            File externalStorageFile = MotoEnvironment.getExternalAltStorageDirectory();
            String externalStorageState = MotoEnvironment.getExternalAltStorageState();
            details.setExternalStorageDirectory(externalStorageFile);
            details.setExternalStorageState(externalStorageState);
            details.setHandsetType(HANDSET_TYPE.MOTOROLA_HAS_PHONE_STORAGE);
            details.setSupportsPhoneStorage(true);
            details.setSupportsExternalStorage(true);
            // Stored as returned, which may be null when external storage is unavailable.
            details.setApplicationStorageDirectory(context.getExternalFilesDir(null));
            log.debug("HandsetStorageMotorola", "Motorola: externalStorageState=%s, externalStoragePath=%s",
                    externalStorageState,
                    ((externalStorageFile == null) ? "null" : externalStorageFile.getPath()));
        } catch (Exception e) {
            log.debug("HandsetStorageMotorola", "getHandsetStorageDetails exception");
            // Catching Exception covers runtime failures from every step above, but not Errors.
            other.getHandsetStorageDetails(details);
        }
        log.debug("HandsetStorageMotorola", "getHandsetStorageDetails end");
    }

}
