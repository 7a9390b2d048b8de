/*
 * Runs a USB backup of an attached iOS device by launching bundled native executables through a su
 * shell when one is available, or sh otherwise, on background AsyncTasks. retrieveBackup runs on
 * the caller's thread and polls busy flags every 500 ms. StartLibMuxd, GetDeviceId,
 * GetBackupFromDevice and StopLibMuxd each set their flag in onPreExecute, and doInBackground or
 * the shell line listeners clear it and write shared status such as muxdStarted, deviceId,
 * progress and backupSucceeded. The steps run in a fixed order: start the multiplexer daemon, read
 * the device id, run the backup, then stop the daemon. The instance and the open interactive shell
 * are static, so every caller shares them.
 */
package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state shared between retrieveBackup and the task classes. The flags are plain fields:
 * task threads and shell callbacks write them, and the polling loops in retrieveBackup read them.
 */
public class IosOtgRetrieveBackup {

    /**
     * Created on the first getInstance call and reused after that, so flags left by one backup run
     * carry into the next unless retrieveBackup resets them.
     */
    private static IosOtgRetrieveBackup instance = null;

    /**
     * Reference to the interactive shell most recently opened by StartLibMuxd or
     * GetBackupFromDevice. Each builder.open overwrites it, and an open failure or session exit
     * sets it back to null.
     */
    static Shell.Interactive shell = null;
    boolean muxdStopping = false;
    /**
     * Decides whether retrieveBackup goes on to the device id query after a start attempt, and
     * whether it issues the final stop.
     */
    boolean muxdStarted = false;
    boolean muxdFailed = false;
    /**
     * Set to null at the start of each pass of the retry loop. GetDeviceId fills it in from a line
     * containing its prefix.
     */
    String deviceId = null;
    /**
     * Set true only by a success line from the backup tool or by the skipBackup path. It selects
     * SUCCESS or FAILED in the final onResult.
     */
    boolean backupSucceeded = false;

    /**
     * retrieveBackup sets each of these busy flags before launching its task, and the task's
     * onPreExecute sets it true again. The polling loops wait for the flag to become false.
     */
    boolean muxdBusy = false;
    boolean deviceIdBusy = false;
    boolean backupBusy = false;
    boolean stopBusy = false;

    /**
     * When true, GetBackupFromDevice marks the backup done and successful without opening a shell.
     */
    boolean skipBackup = false;

    /**
     * Kept from the first getInstance call. All four tasks need it in onPreExecute to locate the
     * native library directory.
     */
    private static Context appContext = null;

    /**
     * Percentage parsed from the backup tool's progress lines. retrieveBackup passes it to
     * onProgress about every 2.5 seconds.
     */
    int progress = 0;

    /**
     * Only the first call stores the context. Later calls return the existing instance and ignore
     * the argument.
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
    public final void retrieveBackup(String backupPath, OnBackupResultListener listener) {

        // Reset because the singleton may still hold the result of an earlier run.
        backupSucceeded = false;

        // keep restarting libmuxd until a device id is found or libmuxd fails to start
        while (true) {
            // Cleared so an id from a previous pass can't stop the retry loop early.
            deviceId = null;

            // Start Async Task that kicks off libmuxd
            muxdBusy = true;
            // From HONEYCOMB on, execute() runs tasks one at a time on a serial executor. The
            // thread pool lets this task run alongside the long-lived shell work of other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new StartLibMuxd(this).setContext(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new StartLibMuxd(this).setContext(appContext).execute();

            // wait for libMuxd to start before continuing
            while (true == muxdBusy) {
                // An interrupt is only printed and the wait continues, so this loop ends only when
                // a listener or the shell result clears muxdBusy. A batch exit code of 0 with no
                // marker line leaves it set.
                try {
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // libmuxd did not start, give up
            if (true != muxdStarted) {
                // Leaves the loop with deviceId null, so the backup is skipped. muxdStarted is
                // false here, so no final stop is sent and the result is FAILED.
                break;
            }
            listener.onMessage(0, "Backup Service Started");

            try {
                // Waits 2 seconds after the daemon reports it is up, before the device id query
                // runs.
                Thread.sleep( 2000 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Now get the device id
            deviceIdBusy = true;
            // GetDeviceId runs a one-shot shell and clears deviceIdBusy when its commands return,
            // whether or not it found an id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new GetDeviceId(this).setContext( appContext ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new GetDeviceId(this).setContext( appContext ).execute();


            // wait for the device id lookup to complete before continuing
            while (true == deviceIdBusy) {
                try {
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The daemon is left running here because the backup step needs it. It is stopped
            // after the backup.
            if (null != deviceId) {
                listener.onMessage(0, "Retrieved Device ID");
                listener.onDeviceId( deviceId );
                break;
            }

            // deviceId is null, so shut down libMuxd and try again
            listener.onMessage(0, "Device ID Failed");
            // Stops the daemon before the next pass starts it again. The retries have no limit:
            // the loop repeats for as long as the daemon starts and no id is found.
            stopBusy = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new StopLibMuxd(this).setContext( appContext ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new StopLibMuxd(this).setContext( appContext ).execute();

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
            // This point is reached only with a device id, which happens when the daemon started
            // and the query succeeded.
            listener.onMessage(0, "Retrieving Backup");
            backupBusy = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new GetBackupFromDevice(this).setContext( appContext ).setBackupPath( backupPath ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            else
                new GetBackupFromDevice(this).setContext( appContext ).setBackupPath( backupPath ).execute();

            // Counts 500 ms sleeps. The count reaches 5 on the fifth tick, the test 5 > 4 passes,
            // onProgress reports the current value and the count resets. This gives one report
            // about every 2.5 seconds while the backup runs.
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
            // Sent whether or not the backup succeeded. The outcome is reported later through
            // onResult.
            listener.onMessage(0, "Retrieved Backup");
        }

        // Sends the stop only when the daemon was reported running. The path that gave up at the
        // start attempt skips it.
        if (true == muxdStarted) {
            stopBusy = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new StopLibMuxd(this).setContext( appContext ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new StopLibMuxd(this).setContext( appContext ).execute();

            // wait for libmuxd to stop before continuing
            while (true == stopBusy) {
                try {
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sent even when no stop command was issued.
        listener.onMessage(0, "Backup Service Stopped");

        //
        // Lastly report our success, completely done with this backup process
        if (true == backupSucceeded) {
            // The result codes are 1 for success and -1 for failure, and onResult is the last
            // listener call of the run.
            listener.onResult(1, "SUCCESS");
        }
        else {
            listener.onResult(-1, "FAILED");
        }
    } // end retrieve backup

    // builds a text report of the given lines; the result is not used
    private static void log(boolean root, List<String> res) {
        // Builds text that is discarded; recordStatus relies on this doing nothing else.
        StringBuilder sb = new StringBuilder("Root? ");

        sb.append("No\n").append('\n');

        for (String line : res) {
            sb.append(line).append('\n');
        }
    }

    // records a status line; nothing is executed
    void recordStatus( String cmd ) {
        // Puts the single status line into a list in the form log expects.
        List<String> commands = new ArrayList<String>();
        commands.add( cmd );
        log( false, commands );
    }

    /**
     * Runs the backup executable inside an interactive shell. The work finishes asynchronously:
     * the stdout and stderr listeners clear backupBusy, not the return of doInBackground.
     */
    static class GetBackupFromDevice extends AsyncTask<Void, Void, Void> {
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
        /**
         * The failure and success strings are matched with contains against every stdout and
         * stderr line of the backup tool.
         */
        public String failureMessage = "Backup Failed";
        public String successMessage = "Backup Successful";
        private String backupPath = null;

        GetBackupFromDevice(IosOtgRetrieveBackup backup) {
            super();
            this.backup = backup;
        }

        @Override
        protected Void doInBackground(Void[] arg) {
            // Records whether a plain sh shell is available. The value is only logged.
            this.rootAvailable = Shell.SH.available();
            Log.e( "IosOtgRetrieveBackup", "BACKUP2 rootAvailable: " + this.rootAvailable );
            this.suAvailable = Shell.SU.available();
            Log.e( "IosOtgRetrieveBackup", "BACKUP2 suAvailable: " + this.suAvailable );
            // The su version strings are read only for the log.
            if (true == this.suAvailable) {
                this.suVersion = Shell.SU.version( false );
                this.suVersionInternal = Shell.SU.version( true );
                Log.e( "IosOtgRetrieveBackup", "BACKUP2 suVersion: " + this.suVersion );
                Log.e( "IosOtgRetrieveBackup", "BACKUP2 suVersionInternal: " + this.suVersionInternal );
            }

            // Finishes the step at once as a success without touching the device or backupPath.
            if ( true == backup.skipBackup ) {
                backup.backupBusy = false;
                backup.backupSucceeded = true;
            }
            else {
                // libDir was set in onPreExecute, which runs before this method. For id abc and
                // path /sdcard/b the command ends in "libidevicebackup2.so -u 'abc' backup --full
                // '/sdcard/b'".
                String getBackupCmd = this.libDir + "/libidevicebackup2.so -u " + quote(this.backup.deviceId) + " backup --full " + quote(this.backupPath);

                // SU will make the interactive shell run in super user mode.
                Shell.Builder builder = new Shell.Builder()
                        .setShell( (this.suAvailable) ? "su" : "sh" )
                        .setWantStderr( false )
                        .setOnStderrLineListener(new BackupStderrListener(this))
                        .setWatchdogTimeout( 0 );

                Debug.setLogTypeEnabled( 6, false );
                // BackupShellOpened receives the result of opening the shell and then queues the
                // backup batch. doInBackground returns straight after this call, while the backup
                // is still running.
                IosOtgRetrieveBackup.shell = builder.open(new BackupShellOpened(this, getBackupCmd));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        /**
         * Must be called before execute, because onPreExecute reads the context.
         */
        public final GetBackupFromDevice setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The path is quoted into the rm, mkdir, cd and backup commands. Set it before execute.
         */
        public final GetBackupFromDevice setBackupPath(String path) {
            this.backupPath = path;
            return this;
        }

        // wraps a value in single quotes for the shell
        private static String quote(String value) {
            // Closes the quote, adds an escaped quote, then reopens it, so the value stays a
            // single shell word. For example O'Brien becomes 'O'\''Brien'. A null value becomes
            // the text 'null' through String.valueOf.
            return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
        }

        @Override
        protected void onPreExecute () {
            // Picks the directory holding the bundled .so executables according to the platform
            // level. The same three-way choice appears in every task here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                this.libDir = this.context.getApplicationInfo().nativeLibraryDir;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT) {
                this.libDir = this.context.getApplicationInfo().dataDir + "/lib";
            } else {
                this.libDir = "/data/data/" + this.context.getPackageName() + "/lib";
            }
            this.exportLibPathCmd = "export LD_LIBRARY_PATH=" + this.libDir;
            // Set on the thread that calls execute, before doInBackground starts.
            backup.backupBusy = true;
            // rm -R followed by mkdir deletes everything already at backupPath, so each run starts
            // with an empty directory there.
            this.rmCmd = "rm -R " + quote(this.backupPath);
            this.mkdirCmd = "mkdir " + quote(this.backupPath);
            this.cdCmd = "cd " + quote(this.backupPath);
        }

        /**
         * Called when the shell finishes opening. A nonzero code means the shell could not start,
         * and no commands are queued.
         */
        static class BackupShellOpened implements Shell.OnCommandResultListener {
            final GetBackupFromDevice task;
            final String getBackupCmd;

            BackupShellOpened(GetBackupFromDevice task, String command) {
                this.task = task;
                this.getBackupCmd = command;
            }

            @Override
            public final void onCommandResult(int exitCode, List<String> output) {
                if (exitCode != 0) {
                    // Clears busy without setting backupSucceeded, so retrieveBackup stops waiting
                    // and reports FAILED.
                    this.task.backup.backupBusy = false;
                    this.task.backup.recordStatus("Error opening root shell: exitCode " + exitCode);
                    IosOtgRetrieveBackup.shell = null;
                } else {
                    // Queues one batch in the shell under command code 1. It sets the library
                    // path, recreates the backup directory and changes into it, prints the working
                    // directory, then runs the backup. BackupStdoutListener receives every stdout
                    // line.
                    IosOtgRetrieveBackup.shell.addCommand(new String[]{this.task.exportLibPathCmd,
                            this.task.rmCmd,
                            this.task.mkdirCmd,
                            this.task.cdCmd,
                            "pwd", this.getBackupCmd},
                            1, new BackupStdoutListener(this) );
                }
            }

            /**
             * Reads the backup tool's stdout line by line, and also receives the result when the
             * batch ends.
             */
            static class BackupStdoutListener implements Shell.OnCommandLineListener {
                final BackupShellOpened parent;

                BackupStdoutListener(BackupShellOpened parent) {
                    this.parent = parent;
                }

                @Override
                public final void onLine(String line) {
                    Log.e( "IosOtgRetrieveBackup", "BACKUP2 (stdout): " + line );
                    // The success string is tested first, so a line that contains both strings
                    // counts as success.
                    if (line.contains( this.parent.task.successMessage)) {
                        this.parent.task.backup.backupBusy = false;
                        this.parent.task.backup.backupSucceeded = true;
                    }
                    else if ( line.contains( this.parent.task.failureMessage)) {
                        this.parent.task.backup.backupBusy = false;
                    }
                    else if ( line.contains( "[=" ) && line.contains(" ]") && line.contains("% Finished") ) {
                        // this is a progress or completion message.  deal with it
                        String progressString = null;
                        // Takes the three characters before the last '%'. In "[===   ] 45%
                        // Finished" they are " 45", and trimming gives 45. In "100% Finished" they
                        // give 100. parseInt throws on non-digit text, and substring throws if '%'
                        // sits before index 3.
                        progressString = line.substring( line.lastIndexOf('%') - 3 , line.lastIndexOf('%') );
                        progressString = progressString.trim();
                        if ( null != progressString )
                            this.parent.task.backup.progress = Integer.parseInt( progressString );
                    }
                }

                @Override
                public final void onCommandResult(int exitCode) {
                    // Clears busy when the batch ends for any reason. backupSucceeded keeps
                    // whatever the output lines set, so an exit without the success line is
                    // reported as FAILED.
                    this.parent.task.backup.recordStatus( "SU session has exited: exitCode " + exitCode );
                    IosOtgRetrieveBackup.shell = null;
                    this.parent.task.backup.backupBusy = false;
                }
            }
        }

        /**
         * Handles stderr lines with the same success and failure checks as stdout, but does not
         * parse progress.
         */
        static class BackupStderrListener implements StreamGobbler.OnLineListener {
            final GetBackupFromDevice task;

            BackupStderrListener(GetBackupFromDevice task) {
                this.task = task;
            }

            @Override
            public final void onLine(String line) {
                Log.e( "IosOtgRetrieveBackup", "BACKUP2 (stderr): " + line );
                if (line.contains(this.task.successMessage)) {
                    this.task.backup.backupBusy = false;
                    this.task.backup.backupSucceeded = true;
                } else if (line.contains(this.task.failureMessage)) {
                    this.task.backup.backupBusy = false;
                }
            }
        }
    }

    /**
     * Runs the id listing tool in a one-shot shell and scans its output for the id line.
     */
    static class GetDeviceId extends AsyncTask<Void, Void, Void> {
        final IosOtgRetrieveBackup backup;
        private Context context = null;
        private boolean rootAvailable = false;
        private boolean suAvailable = false;
        private List<String> output = null;
        private String libDir = null;
        private String exportLibPathCmd = null;
        public String deviceIdPrefix = "DEVICE_ID=";

        GetDeviceId(IosOtgRetrieveBackup backup) {
            super();
            this.backup = backup;
        }

        @Override
        protected Void doInBackground(Void[] arg) {
            this.rootAvailable = Shell.SH.available();
            this.suAvailable = Shell.SU.available();
            // libDir and exportLibPathCmd come from onPreExecute, which runs before this method.
            String getDeviceId = this.libDir + "/libideviceid.so -l";
            if (this.suAvailable) {
                // Shell.SU.run returns after the listed commands finish and gives back the
                // collected output lines, which may be null.
                this.output = Shell.SU.run( new String[]{
                    this.exportLibPathCmd,
                    getDeviceId,
                    "echo DONE!",
                    "exit"
                } );
            } else {
                this.output = Shell.SH.run( new String[]{
                    this.exportLibPathCmd,
                    getDeviceId,
                    "echo DONE!",
                    "exit"
                } );
            }
            if (null != this.output) {
                // The first line containing the prefix wins. contains is used, so the prefix can
                // appear anywhere in the line.
                for (String line : this.output) {
                    if (line.contains(this.deviceIdPrefix)) {
                        // split("=") yields ["DEVICE_ID", "abc123"] for "DEVICE_ID=abc123". Any
                        // text after a second '=' is dropped. A bare "DEVICE_ID=" splits to a
                        // single element, and indexing 1 then throws.
                        this.backup.deviceId = line.split( "=" )[1]; // index 1 is the id
                        break;
                    }
                }
            }
            // Cleared here rather than in onPostExecute, so retrieveBackup may go on before the
            // log line below is written.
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

        public final GetDeviceId setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        protected void onPreExecute () {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                    this.libDir = this.context.getApplicationInfo().nativeLibraryDir;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT) {
                    this.libDir = this.context.getApplicationInfo().dataDir + "/lib";
            } else {
                this.libDir = "/data/data/" + this.context.getPackageName() + "/lib";
            }
            this.exportLibPathCmd = "export LD_LIBRARY_PATH=" + this.libDir;
            // Set on the thread that calls execute, before the shell runs.
            backup.deviceIdBusy = true;
            Log.e("IosOtgRetrieveBackup", "Retrieving Device ID: " );
        }
    }

    /**
     * Declares no members, so extending it adds nothing to the listener's contract.
     */
    interface OnBackupResultExitCodes {
    }

    /**
     * retrieveBackup invokes all of these callbacks on its own calling thread. onMessage receives
     * code 0 in every call shown, and onResult receives 1 or -1.
     */
    public interface OnBackupResultListener
            extends OnBackupResultExitCodes {
        public void onMessage(int resultCode, String message);
        public void onProgress (int progress);
        public void onResult(int resultCode, String message);
        public void onDeviceId (String deviceName);
    }

    /**
     * Starts the multiplexer daemon in an interactive shell and decides from its output lines
     * whether the start worked.
     */
    static class StartLibMuxd extends AsyncTask<Void, Void, Void> {
        final IosOtgRetrieveBackup backup;
        private Context context = null;

        private boolean rootAvailable = false;
        private boolean suAvailable = false;
        private String suVersion = null;
        private String suVersionInternal = null;
        private List<String> output =  null;

        private String libDir = null;
        String exportLibPathCmd = null;

        /**
         * Each marker is matched with contains against output lines. The segfault marker means
         * failure. The others count as started, with different sets for stdout and stderr.
         */
        public String segfaultMarker = "Segmentation fault";
        public String connectedMarker = "client_process in CONNECTED state";
        public String alreadyRunningMarker = "Another instance is already running";
        public String configErrorMarker = "Could not set configuration";
        public String noDevicesMarker = "0 devices detected";

        StartLibMuxd(IosOtgRetrieveBackup backup) {

            super();
            this.backup = backup;
        }

        @Override
        protected Void doInBackground(Void[] arg) {

            this.rootAvailable = Shell.SH.available();
            Log.e("IosOtgRetrieveBackup", "MUXD rootAvailable: " + this.rootAvailable);
            this.suAvailable = Shell.SU.available();
            Log.e("IosOtgRetrieveBackup", "MUXD suAvailable: " + this.suAvailable);
            if (true == this.suAvailable) {
                this.suVersion = Shell.SU.version( false );
                this.suVersionInternal = Shell.SU.version( true );
                Log.e("IosOtgRetrieveBackup", "MUXD suVersion: " + this.suVersion);
                Log.e("IosOtgRetrieveBackup", "MUXD suVersionInternal: " + this.suVersionInternal);
            }
            // Sent before the start command in the same batch, so any instance still running is
            // told to stop first.
            String stopCmd = this.libDir + "/libusbmuxdd.so -X";
            String startCmd = this.libDir + "/libusbmuxdd.so -vv -f -U root";

            Shell.Builder builder = new Shell.Builder()
                    .setShell( (this.suAvailable) ? "su" : "sh" )
                    .setWantStderr( false )
                    .setOnStderrLineListener( new MuxdStderrListener(this))
                    .setWatchdogTimeout( 0 );

            Debug.setLogTypeEnabled( 6, false );
            // MuxdShellOpened queues the stop and start commands once the shell is open. The
            // daemon's state is reported later by the listeners.
            IosOtgRetrieveBackup.shell = builder.open(new MuxdShellOpened(this, startCmd, stopCmd));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        /**
         * Must be called before execute, because onPreExecute reads the context.
         */
        public final StartLibMuxd setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        protected void onPreExecute () {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                this.libDir = this.context.getApplicationInfo().nativeLibraryDir;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT) {
                this.libDir = this.context.getApplicationInfo().dataDir + "/lib";
            } else {
                this.libDir = "/data/data/" + this.context.getPackageName() + "/lib";
            }
            this.exportLibPathCmd = "export LD_LIBRARY_PATH=" + this.libDir;
            // Presets the flags to not started and failed. Unless a marker line or a positive
            // batch exit code says otherwise, retrieveBackup then treats the start as failed.
            backup.muxdBusy = true;
            backup.muxdStarted = false;
            backup.muxdStopping = false;
            backup.muxdFailed = true;
            Log.e("IosOtgRetrieveBackup", "MUXD nativeLibraryDir: " + this.libDir);
        }

        static class MuxdShellOpened implements Shell.OnCommandResultListener {
            final StartLibMuxd muxd;
            final String startCmd;
            final String stopCmd;

            MuxdShellOpened(StartLibMuxd muxd, String startCmd, String stopCmd) {
                this.muxd = muxd;
                this.startCmd = startCmd;
                this.stopCmd = stopCmd;
            }

            @Override
            public final void onCommandResult(int exitCode, List<String> output) {
                // Failure to open the shell ends the wait with muxdStarted false, and
                // retrieveBackup gives up.
                if (exitCode != 0) {
                    this.muxd.backup.muxdBusy = false;
                    this.muxd.backup.muxdStarted = false;
                    this.muxd.backup.muxdStopping = false;
                    this.muxd.backup.muxdFailed = true;
                    this.muxd.backup.recordStatus("Error opening root shell: exitCode " + exitCode);
                    IosOtgRetrieveBackup.shell = null;
                } else {
                    this.muxd.backup.recordStatus("ROOT SHELL session has started: execute: " + this.startCmd);
                    // Queues the stop and start commands as batch code 1. Stdout lines go to
                    // MuxdStdoutListener, and its onCommandResult is called when the batch ends.
                    IosOtgRetrieveBackup.shell.addCommand(new String[]{this.muxd.exportLibPathCmd,
                                                            this.stopCmd,
                                                            this.startCmd},
                                                        1, new MuxdStdoutListener(this) );
                }
            }

            static class MuxdStdoutListener implements Shell.OnCommandLineListener {
                final MuxdShellOpened parent;

                MuxdStdoutListener(MuxdShellOpened parent) {
                    this.parent = parent;
                }

                @Override
                public final void onLine(String line) {
                    Log.e("IosOtgRetrieveBackup", "MUXD (stdout): " + line);

                    // The segfault check comes first, so a line that also contains a success
                    // marker still counts as a failure.
                    if ( line.contains( this.parent.muxd.segfaultMarker ) ) {
                        this.parent.muxd.backup.muxdBusy = false;
                        this.parent.muxd.backup.muxdStarted = false;
                        this.parent.muxd.backup.muxdStopping = false;
                        this.parent.muxd.backup.muxdFailed = true;
                    }
                    else if ( line.contains( this.parent.muxd.connectedMarker )) {
                        this.parent.muxd.backup.muxdBusy = false;
                        this.parent.muxd.backup.muxdStarted = true;
                        this.parent.muxd.backup.muxdStopping = false;
                        this.parent.muxd.backup.muxdFailed = false;
                    }
                    else if ( line.contains( this.parent.muxd.alreadyRunningMarker )) {
                        this.parent.muxd.backup.muxdBusy = false;
                        this.parent.muxd.backup.muxdStarted = true;
                        this.parent.muxd.backup.muxdStopping = false;
                        this.parent.muxd.backup.muxdFailed = false;
                    }
                }

                @Override
                public final void onCommandResult(int exitCode) {
                    this.parent.muxd.backup.recordStatus( "SU session has exited: exitCode " + exitCode );
                    IosOtgRetrieveBackup.shell = null;
                    // A positive exit code at the end of the batch is treated as a started daemon.
                    // A zero or negative code leaves the flags as the marker lines last set them,
                    // including muxdBusy.
                    if (exitCode > 0) {
                        this.parent.muxd.backup.muxdBusy = false;
                        this.parent.muxd.backup.muxdStarted = true;
                        this.parent.muxd.backup.muxdStopping = false;
                        this.parent.muxd.backup.muxdFailed = false;
                    }
                }
            }
        }

        /**
         * Checks stderr lines in the same order as stdout. Here the configuration error and
         * no-devices markers also count as a successful start.
         */
        static class MuxdStderrListener implements StreamGobbler.OnLineListener {
            final StartLibMuxd muxd;

            MuxdStderrListener(StartLibMuxd muxd) {
                this.muxd = muxd;
            }

            @Override
            public final void onLine(String line) {
                Log.e("IosOtgRetrieveBackup", "MUXD (stderr): " + line);

                if ( line.contains( this.muxd.segfaultMarker ) ) {
                    this.muxd.backup.muxdBusy = false;
                    this.muxd.backup.muxdStarted = false;
                    this.muxd.backup.muxdStopping = false;
                    this.muxd.backup.muxdFailed = true;
                }
                else if ( line.contains( this.muxd.connectedMarker )) {
                    this.muxd.backup.muxdBusy = false;
                    this.muxd.backup.muxdStarted = true;
                    this.muxd.backup.muxdStopping = false;
                    this.muxd.backup.muxdFailed = false;
                }
                else if ( line.contains( this.muxd.alreadyRunningMarker )
                    || line.contains( this.muxd.configErrorMarker )
                    || line.contains( this.muxd.noDevicesMarker)) {
                    // Marking these cases as started sends retrieveBackup on to the id query, and
                    // that query's result decides whether it retries.
                    this.muxd.backup.muxdBusy = false;
                    this.muxd.backup.muxdStarted = true;
                    this.muxd.backup.muxdStopping = false;
                    this.muxd.backup.muxdFailed = false;
                }
            }
        }
    }

    /**
     * Sends the daemon's stop command in a one-shot shell. The step counts as finished once the
     * commands return, whatever they printed.
     */
    static class StopLibMuxd extends AsyncTask<Void, Void, Void> {
        final IosOtgRetrieveBackup backup;
        private Context context = null;
        private boolean rootAvailable = false;
        private boolean suAvailable = false;
        private List<String> output = null;
        private String libDir = null;
        private String exportLibPathCmd = null;

        StopLibMuxd(IosOtgRetrieveBackup backup) {
            super();
            this.backup = backup;
        }

        @Override
        protected Void doInBackground(Void[] arg) {
            this.rootAvailable = Shell.SH.available();
            this.suAvailable = Shell.SU.available();
            // The same stop command StartLibMuxd sends before each start.
            String stopLibMuxdCmd = this.libDir + "/libusbmuxdd.so -X";

            if (this.suAvailable) {
                this.output = Shell.SU.run( new String[]{
                        this.exportLibPathCmd,
                        stopLibMuxdCmd,
                        "echo DONE!",
                        "exit"
                        }
                );
            } else {
                this.output = Shell.SH.run( new String[]{
                                this.exportLibPathCmd,
                                stopLibMuxdCmd,
                                "echo DONE!",
                                "exit"
                        }
                );
            }
            if (null != this.output) {
                for (String oneLine : this.output) {
                }
            }
            // Cleared after the shell run returns, whatever its output, so the waiting loop in
            // retrieveBackup continues.
            backup.stopBusy = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        public final StopLibMuxd setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        protected void onPreExecute () {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                // Same library directory choice as the other tasks. setContext must come before
                // execute.
                this.libDir = this.context.getApplicationInfo().nativeLibraryDir;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT) {
                this.libDir = this.context.getApplicationInfo().dataDir + "/lib";
            } else {
                this.libDir = "/data/data/" + this.context.getPackageName() + "/lib";
            }
            this.exportLibPathCmd = "export LD_LIBRARY_PATH=" + this.libDir;
            // Set on the thread that calls execute, before doInBackground runs the stop.
            backup.stopBusy = true;
        }
    }
}
