package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

/**
 * Runs the device id tool and stores the first id it finds in backup.deviceId.
 */
class IosOtgRetrieveBackup$GetDeviceId extends AsyncTask<Void, Void, Void> {
    final IosOtgRetrieveBackup backup;
    private Context context = null;
    private boolean rootAvailable = false;
    private boolean suAvailable = false;
    private List<String> output = null;
    private String libDir = null;
    private String exportLibPathCmd = null;
    public String deviceIdPrefix = "DEVICE_ID=";

    IosOtgRetrieveBackup$GetDeviceId(IosOtgRetrieveBackup backup) {
        super();
        this.backup = backup;
    }

    @Override
    protected Void doInBackground(Void[] arg) {
        this.rootAvailable = Shell$SH.available();
        this.suAvailable = Shell$SU.available();
        // Lists connected devices; the "echo DONE!" and "exit" lines that follow end the session.
        String getDeviceId = this.libDir + "/libideviceid.so -l";
        if (this.suAvailable) {
            this.output = Shell$SU.run( new String[]{
                this.exportLibPathCmd,
                getDeviceId,
                "echo DONE!",
                "exit"
            } );
        } else {
            this.output = Shell$SH.run( new String[]{
                this.exportLibPathCmd,
                getDeviceId,
                "echo DONE!",
                "exit"
            } );
        }
        if (null != this.output) {
            for (String line : this.output) {
                if (line.contains(this.deviceIdPrefix)) {
                    // Keeps the text after the first '='; a value that itself contains '=' would
                    // be cut off there.
                    this.backup.deviceId = line.split( "=" )[1]; // index 1 is the id
                    break;
                }
            }
        }
        // Always cleared, even when no output came back, so the waiting loop cannot hang on a
        // failed lookup.
        this.backup.deviceIdBusy = false;
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (null == this.backup.deviceId) {
            Log.e("IosOtgRetrieveBackup", "DID NOT Retrieve Device ID: " );
        }
        else {
            Log.e("IosOtgRetrieveBackup", "Retrieved Device ID: " + this.backup.deviceId);
        }
    }

    public final IosOtgRetrieveBackup$GetDeviceId setContext(Context context) {
        this.context = context;
        return this;
    }

    @Override
    protected void onPreExecute () {
        if (android.os.Build.VERSION.SDK_INT >= 9) {
                this.libDir = this.context.getApplicationInfo().nativeLibraryDir;
        } else if (android.os.Build.VERSION.SDK_INT >= 4) {
                this.libDir = this.context.getApplicationInfo().dataDir + "/lib";
        } else {
            this.libDir = "/data/data/" + this.context.getPackageName() + "/lib";
        }
        this.exportLibPathCmd = "export LD_LIBRARY_PATH=" + this.libDir;
        backup.deviceIdBusy = true;
        Log.e("IosOtgRetrieveBackup", "Retrieving Device ID: " );
    }
}
