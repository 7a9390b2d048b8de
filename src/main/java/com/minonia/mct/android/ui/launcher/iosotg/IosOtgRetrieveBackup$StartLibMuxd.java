package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

/**
 * Launches libusbmuxdd in the foreground and infers its state from markers in its output.
 */
class IosOtgRetrieveBackup$StartLibMuxd extends AsyncTask<Void, Void, Void> {
    final IosOtgRetrieveBackup backup;
    private Context context = null;

    private boolean rootAvailable = false;
    private boolean suAvailable = false;
    private String suVersion = null;
    private String suVersionInternal = null;
    private List<String> output =  null;

    private String libDir = null;
    String exportLibPathCmd = null;

    public String segfaultMarker = "Segmentation fault";
    public String connectedMarker = "client_process in CONNECTED state";
    public String alreadyRunningMarker = "Another instance is already running";
    public String configErrorMarker = "Could not set configuration";
    public String noDevicesMarker = "0 devices detected";

    IosOtgRetrieveBackup$StartLibMuxd(IosOtgRetrieveBackup backup) {

        super();
        this.backup = backup;
    }

    @Override
    protected Void doInBackground(Void[] arg) {

        this.rootAvailable = Shell$SH.available();
        Log.e("IosOtgRetrieveBackup", "MUXD rootAvailable: " + this.rootAvailable);
        this.suAvailable = Shell$SU.available();
        Log.e("IosOtgRetrieveBackup", "MUXD suAvailable: " + this.suAvailable);
        if (true == this.suAvailable) {
            this.suVersion = Shell$SU.version( false );
            this.suVersionInternal = Shell$SU.version( true );
            Log.e("IosOtgRetrieveBackup", "MUXD suVersion: " + this.suVersion);
            Log.e("IosOtgRetrieveBackup", "MUXD suVersionInternal: " + this.suVersionInternal);
        }
        String stopCmd = this.libDir + "/libusbmuxdd.so -X";
        // -f keeps the daemon in the foreground so that its output reaches the line listeners.
        String startCmd = this.libDir + "/libusbmuxdd.so -vv -f -U root";

        Shell$Builder builder = new Shell$Builder()
                .setShell( (this.suAvailable) ? "su" : "sh" )
                .setWantStderr( false )
                .setOnStderrLineListener( new IosOtgRetrieveBackup$StartLibMuxd$2(this))
                .setWatchdogTimeout( 0 );

        Debug.setLogTypeEnabled( 6, false );
        // Returns right away; muxdBusy is cleared later by the listeners.
        IosOtgRetrieveBackup.shell = builder.open(new IosOtgRetrieveBackup$StartLibMuxd$1(this, startCmd, stopCmd));

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    public final IosOtgRetrieveBackup$StartLibMuxd setContext(Context context) {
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
        backup.muxdBusy = true;
        backup.muxdStarted = false;
        backup.muxdStopping = false;
        // Starts out as failed, so if no marker or callback arrives the state is not mistaken for
        // a successful start.
        backup.muxdFailed = true;
        Log.e("IosOtgRetrieveBackup", "MUXD nativeLibraryDir: " + this.libDir);
    }
}
