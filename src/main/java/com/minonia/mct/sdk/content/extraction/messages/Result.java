/*
 * Keeps the local file paths for call-log, SMS, MMS and settings sync data, plus two slots
 * recording a last and a current file. Callers look up a file by its type string through
 * getFileForType and record progress through the setters, whose values the getters return
 * unchanged.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.content.Context;

import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;

import java.io.File;

public class Result implements TransferConstants {

    private final File callLogFile;
    private final File smsFile;
    private final File mmsFile;
    private final File settingsFile;
    /**
     * Both start out null and stay null until the matching setter runs.
     */
    private File lastFile;
    private File currentFile;

    public Result(String callLogFileLocation, String smsFileLocation, String mmsFileLocation,
            String settingsFileLocation) {
        callLogFile = new File(callLogFileLocation);
        smsFile = new File(smsFileLocation);
        mmsFile = new File(mmsFileLocation);
        settingsFile = new File(settingsFileLocation);
    }

    public Result(Context ctx) {
        // Each path is the app cache directory, a separator and a RemoteStorageManager name, for
        // example the cache directory followed by callLogsFileName.
        this(ctx.getCacheDir() + File.separator + RemoteStorageManager.callLogsFileName,
                ctx.getCacheDir() + File.separator + RemoteStorageManager.smsFileName,
                ctx.getCacheDir() + File.separator + RemoteStorageManager.mmsFileName,
                ctx.getCacheDir() + File.separator + RemoteStorageManager.settingsFileName);
    }

    public final File getFileForType(String type) {
        // Matching is exact and case-sensitive, so any other string, null included, reaches the
        // exception.
        if ("calllogs.sync".equals(type)) {
            return callLogFile;
        } else if ("sms.sync".equals(type)) {
            return smsFile;
        } else if ("mms.sync".equals(type)) {
            return mmsFile;
        } else if ("settings.sync".equals(type)) {
            return settingsFile;
        } else {
            throw new UnsupportedOperationException("Unsupported file type");
        }
    }

    public final File getLastFile() {
        return lastFile;
    }

    public final void setLastFile(File lastFile) {
        this.lastFile = lastFile;
    }

    public final void setCurrentFile(File f) {
        currentFile = f;
    }

    public final File getCurrentFile() {
        return currentFile;
    }
}
