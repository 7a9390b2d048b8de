package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the whole iOS backup over USB by chaining async tasks (start libusbmuxdd, read the device
 * id, run the backup, stop libusbmuxdd), with the calling thread polling the shared busy flags
 * between steps.
 */
public class IosOtgRetrieveBackup {

    /**
     * One shared instance, because the async tasks write their results back into these fields.
     */
    private static IosOtgRetrieveBackup instance = null;

    /**
     * The interactive shell currently in use; the shell callbacks set it to null when their
     * session exits or fails to open.
     */
    static Shell$Interactive shell = null;
    boolean muxdStopping = false;
    boolean muxdStarted = false;
    boolean muxdFailed = false;
    String deviceId = null;
    boolean backupSucceeded = false;

    /**
     * Each busy flag is set before its task starts and cleared by that task or its shell
     * callbacks; retrieveBackup sleeps until the flag drops.
     */
    boolean muxdBusy = false;
    boolean deviceIdBusy = false;
    boolean backupBusy = false;
    boolean stopBusy = false;

    /**
     * When true, the backup task reports success without running the backup command.
     */
    boolean skipBackup = false;

    private static Context appContext = null;

    /**
     * Last percentage parsed from the backup output; retrieveBackup forwards it to the listener.
     */
    int progress = 0;

    /**
     * Only the first call's context is kept; later contexts are ignored once the instance exists.
     */
    public static IosOtgRetrieveBackup getInstance(Context context) {
        if (instance == null) {
            instance = new IosOtgRetrieveBackup();
            appContext = context;

        }
        return instance;
    }

    // singleton, use getInstance()
    private IosOtgRetrieveBackup() {
    }

    // this function is to be called to perform the complete backup of a device's iOS backup
    //      plus cleanup
    public final void retrieveBackup(String backupPath, IosOtgRetrieveBackup$OnBackupResultListener listener) {

        // Reset so that an earlier run's success cannot leak into this one.
        backupSucceeded = false;

        // keep restarting libmuxd until a device id is found or libmuxd fails to start
        while (true) {
            // Cleared on every attempt so that a stale id cannot end the retry loop.
            deviceId = null;

            // Start Async Task that kicks off libmuxd
            muxdBusy = true;
            // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool is
            // used to let tasks run alongside each other.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new IosOtgRetrieveBackup$StartLibMuxd(this).setContext(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new IosOtgRetrieveBackup$StartLibMuxd(this).setContext(appContext).execute();

            // wait for libMuxd to start before continuing
            while (true == muxdBusy) {
                try {
                    // Blocks this thread, so retrieveBackup must not be called on the UI thread;
                    // AsyncTask's onPreExecute and onPostExecute run there.
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // libmuxd did not start, give up
            if (true != muxdStarted) {
                // Leaving with deviceId null skips the backup and the final stop, since
                // muxdStarted is false.
                break;
            }
            listener.onMessage(0, "Backup Service Started");

            try {
                // Gives libusbmuxdd time to settle before the device is queried.
                Thread.sleep( 2000 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Now get the device id
            deviceIdBusy = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new IosOtgRetrieveBackup$GetDeviceId(this).setContext( appContext ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new IosOtgRetrieveBackup$GetDeviceId(this).setContext( appContext ).execute();


            // wait for the device id lookup to complete before continuing
            while (true == deviceIdBusy) {
                try {
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A found id ends the retry loop; without one, the daemon is stopped and started
            // again, with no cap on the number of tries.
            if (null != deviceId) {
                listener.onMessage(0, "Retrieved Device ID");
                listener.onDeviceId( deviceId );
                break;
            }

            // deviceId is null, so shut down libMuxd and try again
            listener.onMessage(0, "Device ID Failed");
            stopBusy = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new IosOtgRetrieveBackup$StopLibMuxd(this).setContext( appContext ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new IosOtgRetrieveBackup$StopLibMuxd(this).setContext( appContext ).execute();

            // tell UI that the muxd was stopped
            while (true == stopBusy) {
                try {
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            listener.onMessage(0, "Backup Service Stopped");
        }

        // Now we got the device id, lets do the backup.
        if ( null != deviceId) {
            listener.onMessage(0, "Retrieving Backup");
            backupBusy = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new IosOtgRetrieveBackup$GetBackupFromDevice(this).setContext( appContext ).setBackupPath( backupPath ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            else
                new IosOtgRetrieveBackup$GetBackupFromDevice(this).setContext( appContext ).setBackupPath( backupPath ).execute();

            // With 500 ms sleeps, progress is reported on every fifth tick, roughly every 2.5 s.
            int progressLoop = 0;
            while (true == backupBusy) {
                try {
                    Thread.sleep( 500 );
                    progressLoop++;

                    if (progressLoop > 4) {
                        listener.onProgress( progress );
                        progressLoop = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            listener.onMessage(0, "Retrieved Backup");
        }

        // The daemon is stopped only if it was reported as started.
        if (true == muxdStarted) {
            stopBusy = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new IosOtgRetrieveBackup$StopLibMuxd(this).setContext( appContext ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new IosOtgRetrieveBackup$StopLibMuxd(this).setContext( appContext ).execute();

            // wait for libmuxd to stop before continuing
            while (true == stopBusy) {
                try {
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onMessage(0, "Backup Service Stopped");

        //
        // Lastly report our success, completely done with this backup process
        if (true == backupSucceeded) {
            listener.onResult(1, "SUCCESS");
        }
        else {
            listener.onResult(-1, "FAILED");
        }
    } // end retrieve backup

    // builds a text report of the given lines; the result is not used
    private static void log(boolean root, List<String> res) {
        // Builds text that is discarded; runShell relies on this doing nothing else.
        StringBuilder sb = new StringBuilder("Root? ");

        sb.append("No\n").append('\n');

        for (String line : res) {
            sb.append(line).append('\n');
        }
    }

    // records a status line; nothing is executed
    void runShell( String cmd ) {
        List<String> commands = new ArrayList<String>();
        commands.add( cmd );
        log( false, commands );
    }

}
