/*
 * Drives an iOS device backup over USB OTG through native libraries. doIosOtgBackup blocks its
 * caller while three AsyncTasks start the native service, pull the backup and stop the service
 * again. The tasks and the caller share only boolean and int fields of the single instance, and
 * the wait loops poll these every 500 ms. statusMessageCallback turns text status lines into flag
 * changes for pairing, trust, progress and the content database. getInstance must run first, since
 * init stores the context, loads the native libraries and makes the Handler.
 */
package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.storage.util.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class iosOTGRetrieveBackupInternal implements MtpClient.Listener {

    private static final String TAG = "IOS-OTG-Retrieve";

    /**
     * Created on the first getInstance call and never cleared here, so every later call returns
     * it.
     */
    private static iosOTGRetrieveBackupInternal instance = null;

    /**
     * Set by init and read by the static loadNative and by every task, so init must store it
     * before loading the libraries.
     */
    private static Context theContext;

    private static Shell.Interactive rootSession;

    private static Handler handler;

    /**
     * Guards doOTGSubscribe and doOTGUnSubscribe so the instance is added at most once between an
     * add and a remove; lastListener holds what was added so that the same object is removed.
     */
    public static boolean subscribed = false;
    public static MtpClient.Listener lastListener = null;

    /**
     * Becomes true on the first loadNative attempt and stays true only if all three libraries
     * load, so later calls return at once after a success and retry after a failure.
     */
    private static boolean gbLoaded = false;

    /**
     * Loaded by loadNative in this order, and the native methods below need them.
     */
    private static String kLIBRARYNAME1 = "sncr_usb";
    private static String kLIBRARYNAME2 = "plist";
    private static String kLIBRARYNAME3 = "xml2";

    /**
     * StartLibMuxd sets starting, and the pairing status line turns it into running. Running is
     * cleared when the native Initialize call returns. deviceRemoved and the 30 s timeout clear
     * both flags.
     */
    boolean usbmuxdIsStarting = false;
    boolean usbmuxdIsRunning = false;
    boolean usbmuxdFailed = false;
    /**
     * Outcome flags read when doIosOtgBackup picks its result; encryptedDB also ends the backup
     * wait early.
     */
    private boolean encryptedDB = false;
    private boolean trustFailed = false;
    /**
     * Set only by status lines and not cleared by doIosOtgBackup, so values from an earlier run on
     * this instance carry into the next one.
     */
    private boolean trustNeeded = false;
    private boolean trustObtained = false;
    /**
     * Keep the TRUST NEEDED and TRUST OBTAINED statuses from being resent on every 500 ms poll.
     */
    private boolean tfirst = true;
    private boolean ofirst = true;
    /**
     * backupError keeps the negative code from the native Backup call, 0 otherwise; backupResults
     * turns true once a backup succeeds or a previous download is reused.
     */
    int backupError = 0;
    boolean backupResults = false;
    private boolean muxdShellIsRunning = false;
    /**
     * Busy flags of the backup and stop tasks: each is set before its task starts and cleared by
     * the task when the native call returns, while the caller spins on it.
     */
    boolean backupShellIsRunning = false;
    boolean stopmuxdShellIsRunning = false;
    /**
     * Device descriptor passed to the native Initialize and Backup calls; it is -1 until
     * doIosOtgBackup stores the caller's value.
     */
    int iosDeviceFd = -1;

    /**
     * When true, the backup task skips the native Backup call and reports success at once.
     */
    boolean usePreviousDownload = false;
    private int backupPercentage = 0;

    // Progress of the running backup, reported through onProgress
    public int current_progress_percent = 0;
    public int overall_progress_percent = 0;

    private iosOTGRetrieveBackupInternal() {

    }

    /**
     * Only the Context of the first call is used; later calls get the same instance.
     */
    public static iosOTGRetrieveBackupInternal getInstance(Context c) {
        if (instance == null) {
            instance = new iosOTGRetrieveBackupInternal();
            instance.init(c);
        }

        return instance;
    }

    public native String Version();

    /**
     * StartLibMuxd calls this on a plain thread, and the service counts as running only until it
     * returns.
     */
    public native int Initialize(String backupPath, int fd);

    /**
     * Blocks until the backup ends; a negative return becomes backupError.
     */
    public native int Backup(String backupPath, int fd);

    /**
     * Called by StopLibMuxd; a negative return means failure and is only logged.
     */
    public native int Stop();

    /**
     * Matches status lines by substring, top to bottom, so the first match wins; init calls it
     * once with an empty string, which matches no branch.
     */
    private void statusMessageCallback(String text) {
        if (text != null) {
            Log.v(TAG, "STATUS MESSAGE RECEIVED : " + text);
        }

        // The first messages of this chain need no handling
        if (text.contains("client_process in CONNECTED state")) {
        } else if (text.contains("Another instance is already running")) {
        } else if (text.contains("Could not set configuration")) {
        } else if (text.contains("0 devices detected")) {
        } else if (text.contains("Backup Failed")) {
        } else if (text.contains("Backup Successful")) {
        } else if (text.contains("DEVICE PAIRING SUCCESSFUL")) {
            // Pairing ends the start wait in doIosOtgBackup, since starting goes false and running
            // true.
            usbmuxdIsRunning = true;
            usbmuxdIsStarting = false;
        } else if (text.contains("TRUST NEEDED")) {
            trustNeeded = true;
        } else if (text.contains("TRUST OBTAINED")) {
            trustObtained = true;
        } else if (text.contains("TRUST SUCCESS")) {
            trustObtained = true;
        } else if (text.contains("current_progress:")) {
            // A progress line must split into exactly four colon parts, with numbers in the second
            // and fourth; for example "current_progress: 40 :overall: 75" gives 40 and 75, and any
            // other shape is ignored.
            String[] textArray = text.split(":");
            int len = textArray.length;
            if (len == 4) {
                current_progress_percent = Integer.parseInt(textArray[1].trim());
                overall_progress_percent = Integer.parseInt(textArray[3].trim());
            }
        } else if (text.contains("CONTENT DB FILE FOUND")) {
            // The part after the only colon is the database path; a check that finds corruption
            // returns false, so encryptedDB becomes true.
            String[] textArray = text.split(":");
            int len = textArray.length;
            if (len == 2) {
                encryptedDB = !checkForEncryptedDB(textArray[1].trim());
            }
        }

    }

    /**
     * Posts to the Handler made in init, which runs on the Looper of the thread that called init.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    private void doOTGSubscribe() {
        Log.d(TAG, "doOTGSubscribe : " + subscribed);
        if (!subscribed) {
            subscribed = true;
            lastListener = this;
            // OTG events such as deviceRemoved reach this instance while it is registered here.
            OTGManager.initialize(theContext, null, null).addListener(lastListener);
            Log.d(TAG, "addListener subscribed: " + lastListener);
        }
    }

    private void doOTGUnSubscribe() {
        Log.d(TAG, "doOTGUnSubscribe : " + subscribed);
        if (subscribed) {
            subscribed = false;
            OTGManager.initialize(theContext, null, null).removeListener(lastListener);
            Log.d(TAG, "removeListener un-subscribed: " + lastListener);
            lastListener = null;
        }
    }

    @Override
    public void deviceAdded(android.hardware.usb.UsbDevice usbDevice, android.mtp.MtpDevice mtpDevice) {
        Log.d(TAG, "iosOTGRetrieveBackupInternal -OTG- deviceAdded" + usbDevice.getDeviceName());
    }

    @Override
    public void sourceModeStarted() {

    }

    @Override
    public void sourceModeStopped() {

    }

    /**
     * Stops the native service and blocks its caller until Stop returns, then clears both start
     * flags. A doIosOtgBackup still waiting for pairing then leaves its loop with running false,
     * so no backup is attempted.
     */
    @Override
    public void deviceRemoved(android.hardware.usb.UsbDevice usbDevice, android.mtp.MtpDevice mtpDevice) {
        Log.d(TAG, "iosOTGRetrieveBackupInternal -OTG- deviceRemoved" + usbDevice.getDeviceName());

        // Set before the task starts so the wait below cannot see a stale false and return before
        // Stop has run.
        stopmuxdShellIsRunning = true;
        // Start Stop LibMuxd Task
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new StopLibMuxd().setContext(theContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new StopLibMuxd().setContext(theContext).execute();
        }

        while (stopmuxdShellIsRunning) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        usbmuxdIsStarting = false;
        usbmuxdIsRunning = false;

        Log.d(TAG, "iosOTGRetrieveBackupInternal -OTG- deviceRemoved Stopped LibMuxd" + usbDevice.getDeviceName());
    }

    /**
     * Blocks the calling thread for the whole run and reports through the listener on that same
     * thread. The run takes up to about 30 s for pairing, 2 s of settle time, the native backup
     * and the final stop. With a non-null listener, exactly one onResult is sent per call.
     */
    public void doIosOtgBackup(String backupPath, int fd,
            iosOTGRetrieveBackupInternal.OnBackupResultListener backupListener) {

        doOTGSubscribe();

        // tfirst and the outcome flags are reset per call. ofirst keeps its value from earlier
        // runs on this instance.
        tfirst = true;
        backupResults = false;
        encryptedDB = false;
        trustFailed = false;
        backupError = 0;
        // Stored before the start task so the native Initialize on the background thread gets this
        // descriptor.
        iosDeviceFd = fd;

        // Start Init Task which runs libmuxd
        usbmuxdIsStarting = true;
        // usbmuxdIsStarting is set just above, before the task starts, so the wait loop cannot see
        // it still false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new StartLibMuxd().setContext(theContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new StartLibMuxd().setContext(theContext).execute();
        }

        // Wait for muxd to init
        long time = 0;
        // Ends when pairing or deviceRemoved clears usbmuxdIsStarting, or at the timeout below; if
        // Initialize returns without pairing, the flag stays set and only the timeout ends the
        // wait.
        while (usbmuxdIsStarting) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            time += 500;

            // time grows by 500 per pass, so the first value above 30000 is 30500, on the 61st
            // pass; the service is then stopped and the run ends as a trust failure.
            if (time > 30000) {
                stopmuxdShellIsRunning = true;
                // Start Stop LibMuxd Task
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new StopLibMuxd().setContext(theContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new StopLibMuxd().setContext(theContext).execute();
                }

                while (stopmuxdShellIsRunning) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                usbmuxdIsStarting = false;
                usbmuxdIsRunning = false;
                trustFailed = true;
                break;
            }
            // Trust statuses are forwarded only during the pairing wait; obtained takes precedence
            // once both flags are set, and each one is gated by its first-time flag.
            if (trustNeeded) {
                if (trustObtained) {
                    if (ofirst) {
                        if (backupListener != null) {
                            backupListener.onStatus(0, "TRUST OBTAINED");
                        }

                        trustFailed = false;

                        ofirst = false;
                    }
                } else if (tfirst) {

                    if (backupListener != null) {
                        backupListener.onStatus(0, "TRUST NEEDED");
                    }

                    trustFailed = false;

                    tfirst = false;
                }
            }
        }

        // running can already be false here after a timeout or removal, and then neither the
        // settle wait nor the backup runs.
        if (usbmuxdIsRunning) {
            if (backupListener != null) {
                backupListener.onStatus(0, "Backup Service Started");
            }

            // Wait 2 seconds before retrieving the backup
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checked again because Initialize may have returned during the 2 s wait, which clears
        // usbmuxdIsRunning.
        if (true == usbmuxdIsRunning) {
            if (backupListener != null) {
                backupListener.onStatus(0, "Retrieving Backup");
            }

            backupShellIsRunning = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new GetBackupFromDevice().setContext(theContext).setBackupPath(backupPath)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new GetBackupFromDevice().setContext(theContext).setBackupPath(backupPath).execute();
            }

            int timeCount = 0;
            // timeCount passes 4 on the fifth 500 ms sleep, so progress goes to the listener about
            // every 2.5 s with the values last parsed from status lines.
            while (backupShellIsRunning) {
                try {
                    Thread.sleep(500);

                    timeCount++;
                    if (timeCount > 4) {
                        if (backupListener != null) {
                            backupListener.onProgress(current_progress_percent, overall_progress_percent);
                        }
                        timeCount = 0;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted sleep skips the encrypted check for that pass and polls
                    // again.
                    continue;
                }

                // An encrypted content database ends the wait at once, without waiting for the
                // native backup to return.
                if (true == encryptedDB) {
                    break;
                }
            }

            if (backupListener != null) {
                backupListener.onStatus(0, "Retrieved Backup");
            }

            // Marks that the service must be stopped after the result is sent; the timeout path
            // stops it itself and leaves this false, and a run where the service never ran skips
            // the stop.
            stopmuxdShellIsRunning = true;
        }
        if (backupListener != null) {
            // Order of precedence: success 1, encrypted database -3, trust failure -1, the native
            // code in backupError, else -1; a successful backup wins even if encryptedDB was also
            // set.
            if (true == backupResults) {
                backupListener.onResult(1, "SUCCESS");
            } else {
                if (encryptedDB) {
                    backupListener.onResult(-3, "ENCRYPTED DB");
                } else if (trustFailed) {
                    backupListener.onResult(-1, "TRUST FAILED");
                } else if (backupError < 0) {
                    backupListener.onResult(backupError, "FAILED");
                } else {
                    backupListener.onResult(-1, "FAILED");
                }

            }
        }

        doOTGUnSubscribe();

        // Stop iDevice backup service
        if (stopmuxdShellIsRunning) {
            // Start Stop LibMuxd Task
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new StopLibMuxd().setContext(theContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new StopLibMuxd().setContext(theContext).execute();
            }

            // Returns only after the stop task clears the flag, once Stop has returned.
            while (stopmuxdShellIsRunning) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    interface OnBackupResultExitCodes {

    }

    /**
     * Receives every report of doIosOtgBackup on its calling thread; this class always passes type
     * 0 to onStatus, and onProgress gets the two percentages parsed from status lines.
     */
    public interface OnBackupResultListener extends OnBackupResultExitCodes {
        void onResult(int result, String message);

        void onStatus(int type, String message);

        void onProgress(int current, int overall);
    }

    /**
     * Starts the native service on its own plain thread, so the AsyncTask ends at once while
     * Initialize keeps blocking and no pool thread is held for the service's life.
     */
    private class StartLibMuxd extends AsyncTask<Object, Void, Object> {

        Context context = null;

        @Override
        protected void onPreExecute() {
            usbmuxdIsRunning = false;
            usbmuxdIsStarting = true;
            usbmuxdFailed = true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.v(TAG, "sncr-usbmuxd is running");
                    usbmuxdIsRunning = false;
                    usbmuxdIsStarting = true;

                    String version = Version();
                    if (version != null) {
                        Log.v(TAG, "sncr-usbmuxd : version : " + version);
                    }

                    // The work directory is <cache>/sncrusb/sncrusb, because the child name is
                    // appended to a parent that already ends in sncrusb.
                    String sncrusbDir = context.getCacheDir().getPath() + "/sncrusb";
                    File cacheFile = new File(sncrusbDir, "/sncrusb");
                    if (!cacheFile.exists()) {
                        cacheFile.mkdirs();
                    } else {
                        // delete removes the directory only if it is empty, so an existing
                        // directory with files is kept, and mkdirs leaves it as is.
                        cacheFile.delete();
                        cacheFile.mkdirs();
                    }

                    String apiserviceRoot = cacheFile.getPath();

                    Log.v(TAG, "Initializing SNCR-Usb : " + apiserviceRoot);
                    int ret = Initialize(apiserviceRoot, iosDeviceFd);
                    Log.v(TAG, "** ret: " + ret + " ***");
                    if (ret < 0) {
                        Log.v(TAG, "Failed to initialize");
                    } else {
                        Log.v(TAG, "Successfully initialized, but not running anymore");
                    }

                    // Initialize returning means the service has ended, so running is cleared
                    // whatever the result.
                    usbmuxdIsRunning = false;
                }

            }).start();

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

        }

        public final StartLibMuxd setContext(Context setMe) {
            context = setMe;
            return this;
        }
    }

    /**
     * Runs the blocking native Backup on a pool thread and hands its outcome back through
     * backupResults, backupError and backupShellIsRunning, which doIosOtgBackup polls.
     */
    private class GetBackupFromDevice extends AsyncTask<Object, Void, Object> {

        private Context context = null;

        public String failedMessage = "Backup Failed";
        public String successMessage = "Backup Successful";

        private String backupPath = null;

        @Override
        protected void onPreExecute() {
            backupShellIsRunning = true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (true == usePreviousDownload) {
                backupShellIsRunning = false;
                backupResults = true;
            } else {
                // backupPath comes from setBackupPath, which must be called before execute.
                int ret = Backup(backupPath, iosDeviceFd);

                Log.v(TAG, "Backup ret: " + ret);
                if (ret < 0) {
                    backupError = ret;
                    Log.v(TAG, "Failed to retrieve backup: " + backupError);
                } else {
                    Log.v(TAG, "Successfully retrieved backup");
                    backupResults = true;
                }
                // Cleared after the outcome fields are written, so the waiting loop reads final
                // results once it sees false.
                backupShellIsRunning = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

        }

        public final GetBackupFromDevice setContext(Context setMe) {
            context = setMe;
            return this;
        }

        public final GetBackupFromDevice setBackupPath(String path) {
            backupPath = path;
            return this;
        }
    }

    /**
     * Runs the native Stop on a pool thread; deviceRemoved and doIosOtgBackup spin on the flag it
     * clears at the end.
     */
    private class StopLibMuxd extends AsyncTask<Object, Void, Object> {

        private Context context = null;

        @Override
        protected void onPreExecute() {
            stopmuxdShellIsRunning = true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // stop libmuxd

            int ret = Stop();

            Log.v(TAG, "Stop usbmuxd ret: " + ret);
            if (ret < 0) {
                Log.v(TAG, "Failed to stop usbmuxd");
            } else {
                Log.v(TAG, "Successfully stopped usbmuxd");
            }
            stopmuxdShellIsRunning = false;
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

        }

        public final StopLibMuxd setContext(Context setMe) {
            context = setMe;
            return this;
        }
    }

    /**
     * Stores the context before loadNative, which reads it; new Handler() binds to the calling
     * thread's Looper, so that thread needs one.
     */
    public void init(Context context) {
        theContext = context;
        loadNative();

        handler = new Handler();

        statusMessageCallback("");

    }

    /**
     * The \A delimiter matches only at the start of input, so the one token is the whole stream;
     * an empty stream gives an empty string, and closing the Scanner also closes the stream.
     */
    private String getInputAsString(InputStream is) {
        Scanner s = new Scanner(is);
        try {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        } finally {
            s.close();
        }
    }

    /**
     * Chooses the native library directory by platform level, ending with a path built from the
     * package name; loadNative uses it only for logging.
     */
    private static String getLibraryDirectory(Context context) {
        String libraryDirectory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            libraryDirectory = context.getApplicationInfo().nativeLibraryDir;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            libraryDirectory = context.getApplicationInfo().dataDir + "/lib";
        } else {
            libraryDirectory = "/data/data/" + context.getPackageName() + "/lib";
        }
        return libraryDirectory;
    }

    private void updateResultStatus(boolean wasSuccessful, List<String> lines) {

        StringBuilder b = new StringBuilder();
        b.append("Root? ").append(wasSuccessful ? "Yes" : "No").append('\n').append('\n');

        if (lines != null) {
            for (String line : lines) {
                b.append(line).append('\n');
            }
        }
    }

    private void appendLineToOutput(String line) {
        StringBuilder b = new StringBuilder();
        b.append(line).append('\n');
    }

    private void reportMessage(String id) {
        List<String> msgs = new ArrayList<String>();
        msgs.add(id);
        updateResultStatus(false, msgs);
    }

    private void reportError(String id) {
        reportMessage(id);
        rootSession = null;
    }

    /**
     * Static but reads theContext, so init must have stored it; the directories are logged on
     * every call, before the early return.
     */
    public static boolean loadNative() {
        String libDir = getLibraryDirectory(theContext);
        String cacheDir = theContext.getCacheDir().getPath();

        if (libDir != null) {
            Log.v(TAG, "loadNative() : libDir : " + libDir);
        }
        if (cacheDir != null) {
            Log.v(TAG, "loadNative() : cacheDir : " + cacheDir);
        }
        if (gbLoaded) {
            return gbLoaded;
        }

        // Set before loading so a repeated call returns early, and reset on any failure so the
        // next call tries all three again; a library that loaded before the failure stays loaded.
        gbLoaded = true;
        try {

            Log.v(TAG, "loadNative() : lib : " + kLIBRARYNAME1);
            System.loadLibrary(kLIBRARYNAME1);
            Log.v(TAG, "loadNative() : lib : " + kLIBRARYNAME2);
            System.loadLibrary(kLIBRARYNAME2);
            Log.v(TAG, "loadNative() : lib : " + kLIBRARYNAME3);
            System.loadLibrary(kLIBRARYNAME3);
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "loadNative() : FAILED : ");
            gbLoaded = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            gbLoaded = false;
        }

        return gbLoaded;
    }

    /**
     * Returns false only when the helper's error handler reported corruption; an open that throws
     * for any other reason is logged and still gives true.
     */
    private boolean checkForEncryptedDB(String dbFile) {
        SQLiteDatabase db = null;

        try {
            OTGiosDBHelper otgiosDB = new OTGiosDBHelper(theContext, dbFile);
            db = otgiosDB.getReadableDatabase();

            if (bCorrupted) {
                return false;
            }

            Log.d(TAG, "\t.successfully opened db=%s" + dbFile);
        } catch (Exception e) {
            Log.i(TAG, "\t.checkForEncryptedDB():: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(db);
            // bCorrupted is checked again here so that a corruption reported while the open threw
            // still returns false.
            if (bCorrupted) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tries each listed name in turn and returns false at the first one that reports corruption,
     * or true after all have been tried.
     */
    private boolean checkForEncryptedDB() {
        SQLiteDatabase db = null;

        String dbFile = null;

        String dbFiles[] = { "31bb7ba8914766d4ba40d6dfb6113c8b614be442", "adb8c77534444e97c31ff15924d50f3ed1fbd3b1",
                "3d0d7e5fb2ce288813306e4d4636395e047a3d28", "5a4935c78a5255723f707230a451d79c540d2741",
                "2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca", "a49bfab36504be1bf563c1d1813b05efd6076717",
                "ff1324e6b949111b2fb449ecddb50c89c3699a78", "12b144c0bd44f2b3dffd9186d3f9c05b917cee25" };
        for (int i = 0; i < dbFiles.length; i++) {
            dbFile = dbFiles[i];
            try {
                OTGiosDBHelper otgiosDB = new OTGiosDBHelper(theContext, dbFile);
                db = otgiosDB.getReadableDatabase();

                if (bCorrupted) {
                    return false;
                }

                Log.d(TAG, "\t.successfully opened db=%s" + dbFile);
            } catch (Exception e) {
                Log.i(TAG, "\t.checkForEncryptedDB():: " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(db);
                if (bCorrupted) {
                    return false;
                }
            }
        }

        return true;
    }

    // flag for corrupted database
    boolean bCorrupted = false;
    /**
     * Opens a database file with version 2 and an error handler that sets bCorrupted; create,
     * upgrade and downgrade only log, so a file of another version opens without the default
     * downgrade failure.
     */
    private class OTGiosDBHelper extends SQLiteOpenHelper {

        OTGiosDBHelper(Context context, String contentDbFile) {
            super(context, contentDbFile, null, 2, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    bCorrupted = true;
                }
            });
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate(): do nothing with " + db.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade(): from old=" + oldVersion + " to new=" + newVersion + "; do nothing with "
                    + db.toString());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onDowngrade(): from old=" + oldVersion + " to new=" + newVersion + "; do nothing with "
                    + db.toString());
        }
    }
}
