package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Stops libusbmuxdd with a blocking shell call, then clears stopBusy.
 */
class IosOtgRetrieveBackup$StopLibMuxd extends AsyncTask<Void, Void, Void> {
    final IosOtgRetrieveBackup backup;
    private Context context = null;
    private boolean rootAvailable = false;
    private boolean suAvailable = false;
    private List<String> output = null;
    private String libDir = null;
    private String exportLibPathCmd = null;

    IosOtgRetrieveBackup$StopLibMuxd(IosOtgRetrieveBackup backup) {
        super();
        this.backup = backup;
    }

    @Override
    protected Void doInBackground(Void[] arg) {
        this.rootAvailable = Shell$SH.available();
        this.suAvailable = Shell$SU.available();
        // Uses the same -X stop command that StartLibMuxd sends before each start.
        String stopLibMuxdCmd = this.libDir + "/libusbmuxdd.so -X";

        if (this.suAvailable) {
            this.output = Shell$SU.run( new String[]{
                    this.exportLibPathCmd,
                    stopLibMuxdCmd,
                    "echo DONE!",
                    "exit"
                    }
            );
        } else {
            this.output = Shell$SH.run( new String[]{
                            this.exportLibPathCmd,
                            stopLibMuxdCmd,
                            "echo DONE!",
                            "exit"
                    }
            );
        }
        // The output is read but has no effect; stopping counts as done whatever it contains.
        if (null != this.output) {
            for (String oneLine : this.output) {
            }
        }
        // Cleared whether or not the stop worked, so the waiting loop cannot hang.
        backup.stopBusy = false;
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    public final IosOtgRetrieveBackup$StopLibMuxd setContext(Context context) {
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
        // Set here as well as by the caller; the caller's earlier assignment is what keeps its
        // wait loop from finishing before this task starts.
        backup.stopBusy = true;
    }
}
