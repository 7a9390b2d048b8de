package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

/**
 * Runs the native backup tool in a su shell when su is available, otherwise in sh.
 */
class IosOtgRetrieveBackup$GetBackupFromDevice extends AsyncTask<Void, Void, Void> {
    final IosOtgRetrieveBackup backup;
    private Context context = null;
    private boolean rootAvailable = false;
    private boolean suAvailable = false;
    private String suVersion = null;
    private String suVersionInternal = null;
    private List<String> output = null;
    private String libDir = null;
    String exportLibPathCmd = null;
    String mkdirCmd = null;
    String cdCmd = null;
    String rmCmd = null;
    public String failureMessage = "Backup Failed";
    public String successMessage = "Backup Successful";
    private String backupPath = null;

    IosOtgRetrieveBackup$GetBackupFromDevice(IosOtgRetrieveBackup backup) {
        super();
        this.backup = backup;
    }

    @Override
    protected Void doInBackground(Void[] arg) {
        // These values are only logged; the shell choice below depends on suAvailable alone.
        this.rootAvailable = Shell$SH.available();
        Log.e( "IosOtgRetrieveBackup", "BACKUP2 rootAvailable: " + this.rootAvailable );
        this.suAvailable = Shell$SU.available();
        Log.e( "IosOtgRetrieveBackup", "BACKUP2 suAvailable: " + this.suAvailable );
        if (true == this.suAvailable) {
            this.suVersion = Shell$SU.version( false );
            this.suVersionInternal = Shell$SU.version( true );
            Log.e( "IosOtgRetrieveBackup", "BACKUP2 suVersion: " + this.suVersion );
            Log.e( "IosOtgRetrieveBackup", "BACKUP2 suVersionInternal: " + this.suVersionInternal );
        }

        if ( true == backup.skipBackup ) {
            backup.backupBusy = false;
            backup.backupSucceeded = true;
        }
        else {
            // The device id and path are single-quoted so that spaces or quotes in them stay a
            // single shell argument.
            String getBackupCmd = this.libDir + "/libidevicebackup2.so -u " + quote(this.backup.deviceId) + " backup --full " + quote(this.backupPath);

            // SU will make the interactive shell run in super user mode.
            Shell$Builder builder = new Shell$Builder()
                    .setShell( (this.suAvailable) ? "su" : "sh" )
                    .setWantStderr( false )
                    .setOnStderrLineListener(new IosOtgRetrieveBackup$GetBackupFromDevice$2(this))
                    .setWatchdogTimeout( 0 );

            Debug.setLogTypeEnabled( 6, false );
            // Returns right away; completion is signalled later by the shell listeners through
            // backupBusy.
            IosOtgRetrieveBackup.shell = builder.open(new IosOtgRetrieveBackup$GetBackupFromDevice$1(this, getBackupCmd));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    public final IosOtgRetrieveBackup$GetBackupFromDevice setContext(Context context) {
        this.context = context;
        return this;
    }

    public final IosOtgRetrieveBackup$GetBackupFromDevice setBackupPath(String path) {
        this.backupPath = path;
        return this;
    }

    // wraps a value in single quotes for the shell
    private static String quote(String value) {
        // Each ' becomes '\'' so the value cannot end the quoting early, e.g. a'b becomes
        // 'a'\''b'. A null value becomes the text 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    protected void onPreExecute () {
        // Works out the directory holding the bundled native binaries for each API level; libDir
        // and the commands derived from it are ready before doInBackground runs.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            this.libDir = this.context.getApplicationInfo().nativeLibraryDir;
        } else if (android.os.Build.VERSION.SDK_INT >= 4) {
            this.libDir = this.context.getApplicationInfo().dataDir + "/lib";
        } else {
            this.libDir = "/data/data/" + this.context.getPackageName() + "/lib";
        }
        this.exportLibPathCmd = "export LD_LIBRARY_PATH=" + this.libDir;
        backup.backupBusy = true;
        this.rmCmd = "rm -R " + quote(this.backupPath);
        this.mkdirCmd = "mkdir " + quote(this.backupPath);
        this.cdCmd = "cd " + quote(this.backupPath);
    }
}
