package com.bridato.syncdrive.android.model.configuration;

import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.R;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Developer switches read from the properties file named by R.string.d (the "applicationDebugFile"
 * of SyncDriveModule) in the external
 * storage root (absent on a normal device: every getter then returns its default). Files that the
 * debug mode reads instead of the network ("local.snc.config") lie beside it.
 */
@Singleton
public class DebugProperties {

    private static final String TAG = "DebugProperties";

    private final Log mLog;
    private final Properties mProperties = new Properties();
    private final File mDirectory;

    @Inject
    public DebugProperties(Log log, Resources resources) {
        mLog = log;
        String applicationDebugFile = resources.getString(R.string.d);
        File file = new File(Environment.getExternalStorageDirectory(), applicationDebugFile);
        mDirectory = file.getParentFile();
        if (file.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                mProperties.load(in);
                mLog.d(TAG, "loaded %d debug properties from %s", mProperties.size(), file);
            } catch (IOException e) {
                mLog.e(TAG, "cannot read %s: %s", file, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // nothing to do
                    }
                }
            }
        }
    }

    public String getStringProperty(String key, String defaultValue) {
        return mProperties.getProperty(key, defaultValue);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = mProperties.getProperty(key);
        return TextUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * @param defaultValue returned when the property is not set
     * @param invalidValue returned when the property is set but is not a number
     */
    public int getIntProperty(String key, int defaultValue, int invalidValue) {
        String value = mProperties.getProperty(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return invalidValue;
        }
    }

    /** Path of a file kept beside the properties file. */
    public String resolveConfigPath(String name) {
        return new File(mDirectory, name).getPath();
    }
}
