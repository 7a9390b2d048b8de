/*
 * Keeps a periodic sync schedule in shared preferences and reacts when it fires. initialize reads
 * defaults from service parameters, seeds stored settings on first launch, fixes a random hour and
 * minute, and registers this listener with the stored time and repeat interval. handleCommand and
 * setScheduleMode store a new mode through saveScheduleSettings and then call scheduleNextAction.
 * That method computes the next time with getNextAlarmTime, stores it under "scheduletime" and
 * registers again. onAlarm either broadcasts a sync event in mode 1 and reschedules, or enqueues
 * an automatic sync; the stored "SyncSchedule" value, not a cached field, drives each decision.
 */
package com.vallevel.service.sync;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.impl.ScheduleController;
import com.vallevel.service.impl.ScheduleManager;
import com.vallevel.tools.DateTools;

import java.util.Calendar;
import java.util.Random;

/**
 * Listener passed to the schedule register, which calls it back through onAlarm; one instance
 * holds the mode, time and reminder slot used for every registration.
 */
public class SyncScheduleController implements ScheduleController.IScheduleListener {

    /**
     * Supplies supported databases, change probes, precondition checks and the sync queue; set in
     * initialize, so initialize must run before any scheduling or alarm method.
     */
    private SyncManager syncManager;

    /**
     * Epoch milliseconds of the next action, or -1 when there is none; mirrored to the
     * "scheduletime" preference by scheduleNextAction.
     */
    private long scheduleTime;

    private Context context;

    /**
     * Sub-mode used only when the schedule mode is 5: 1 turns timed scheduling off, and 2, 3 and 4
     * give daily, weekly and monthly timing in getNextAlarmTime and getScheduleInterval.
     */
    public int changesMode = 1;

    /**
     * When true, checkContentModified probes each database before acting; when false, every alarm
     * counts as having changes.
     */
    private boolean checkModification = false;

    /**
     * Lengths of the months of a non-leap year, indexed from 0 for January; getMonthlyDelay
     * replaces February's 28 with 29 in leap years.
     */
    protected static final int daysPerMonth[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private SyncSharedPreferencesController preferences;

    private static boolean debugLogging = SyncManager.LOCAL_DEBUG;

    /**
     * Last interval computed in scheduleNextAction; registration calls getScheduleInterval again
     * and gets the same value.
     */
    private long repeatInterval;
    /**
     * Hour and minute of day for every computed alarm, chosen once and persisted so restarts keep
     * the same slot; the hour stays -1 when either hour bound parameter is absent.
     */
    private int reminderHour;
    private int reminderMinute;

    /**
     * Static defaults overwritten by initialize from service parameters, so the last instance
     * initialized sets them for every instance.
     */
    private static int defaultSyncMode = 1;
    public static int defaultDayOfMonth = 0;
    public static int defaultDayOfWeek = Calendar.MONDAY;
    private static boolean reminderEnabled = false;
    private static int reminderDelay = 30;
    private boolean debugReminder = false;

    /**
     * Cached copy of "SyncSchedule", reloaded in onAlarm and scheduleNextAction; getNextAlarmTime
     * and getScheduleInterval read it, so they see the mode of the last reload.
     */
    private int scheduleMode;

    /**
     * May be null; every register and unregister call checks it first, and a null register means
     * nothing is scheduled.
     */
    private ScheduleManager.IScheduleListenerRegister listenerRegister;

    /**
     * Parameters that are absent or empty keep their current values; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException before anything after it runs.
     */
    public final void initialize(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters serviceParams,
            SyncManager syncManager, ScheduleManager.IScheduleListenerRegister listenerRegister,
            SyncSharedPreferencesController preferences) {

        context = serviceManager.getContext();

        this.listenerRegister = listenerRegister;
        this.preferences = preferences;

        String syncMode = serviceParams.get("DefaultAutoSyncMode");
        if (!TextUtils.isEmpty(syncMode)) {
            defaultSyncMode = Integer.parseInt(syncMode);
        }

        String dayOfMonth = serviceParams.get("DefaultAutoSyncDayOfMonth");
        if (!TextUtils.isEmpty(dayOfMonth)) {
            defaultDayOfMonth = Integer.parseInt(dayOfMonth);
        }

        String dayOfWeek = serviceParams.get("DefaultAutoSyncDayOfWeek");
        if (!TextUtils.isEmpty(dayOfWeek)) {
            defaultDayOfWeek = Integer.parseInt(dayOfWeek);
        }

        String reminder = serviceParams.get("EnableSyncReminder");
        if (!TextUtils.isEmpty(reminder)) {
            reminderEnabled = Boolean.parseBoolean(reminder);
        }

        String reminderdelayStr = serviceParams.get("SyncReminderDelay");
        if (!TextUtils.isEmpty(reminderdelayStr)) {
            reminderDelay = Integer.parseInt(reminderdelayStr);
        }

        // Runs once per install: stores the mode and both days, where a configured day of 0 means
        // today's value from DateTools, then clears the flag so later launches keep the user's
        // choices.
        if (preferences.getBoolean("firstLaunchschedule", true)) {
            preferences.putInt("SyncSchedule", defaultSyncMode);
            preferences.putInt("autonewsyncdayofweek", defaultDayOfWeek == 0 ? DateTools.getDayOfWeek() : defaultDayOfWeek);
            preferences.putInt("autonewsyncdayofmonth", defaultDayOfMonth == 0 ? DateTools.getDayOfMonth() : defaultDayOfMonth);
            preferences.putBoolean("firstLaunchschedule", false);
            preferences.commit();
        }

        String strMode = serviceParams.get("ScheduleAtAnyChanges");
        if (!TextUtils.isEmpty(strMode)) {
            changesMode = Integer.parseInt(strMode);
        }

        String checkBeforeAction = serviceParams.get("CheckForModificationBeforeAction");
        if (!TextUtils.isEmpty(checkBeforeAction)) {
            checkModification = Boolean.parseBoolean(checkBeforeAction);
        }

        String debugReminderAction = serviceParams.get("DebugReminder");
        if (!TextUtils.isEmpty(debugReminderAction)) {
            debugReminder = Boolean.parseBoolean(debugReminderAction);
        }

        this.syncManager = syncManager;

        // Force autosync day of month and day of week if not set already
        if (preferences.getInt("autonewsyncdayofmonth", 0) == 0) {
            // A stored 0 means the day was never set; an older "autosyncdayofmonth" value is
            // carried over, and its default of 1 becomes today when no default day is configured.
            int autoSyncDayOfMonth = preferences.getInt("autosyncdayofmonth", 1);
            if (defaultDayOfMonth == 0 && autoSyncDayOfMonth == 1) {
                autoSyncDayOfMonth = DateTools.getDayOfMonth();
            }
            preferences.putInt("autonewsyncdayofmonth", autoSyncDayOfMonth);
            preferences.commit();
        }

        if (preferences.getInt("autonewsyncdayofweek", 0) == 0) {
            // Same carry-over for the weekday, where Calendar.MONDAY is both the fallback and the
            // value that is replaced by today when no default weekday is configured.
            int autoSyncDayOfWeek = preferences.getInt("autosyncdayofweek", Calendar.MONDAY);
            if (defaultDayOfWeek == 0 && autoSyncDayOfWeek == Calendar.MONDAY) {
                autoSyncDayOfWeek = DateTools.getDayOfWeek();
            }
            preferences.putInt("autonewsyncdayofweek", autoSyncDayOfWeek);
            preferences.commit();
        }

        // Check if scheduling has already been done && if so use same settings to avoid reset
        reminderHour = preferences.getInt("schedulehour", -1);
        reminderMinute = preferences.getInt("scheduleminute", -1);
        // A new slot is drawn when either part is unset. Since an unset hour is stored as -1, the
        // draw repeats on the next initialize until both hour bounds are given.
        if (reminderHour == -1 || reminderMinute == -1 ) {
            String reminderMinHourStr = serviceParams.get("ScheduleMinHour");
            String reminderMaxHourStr = serviceParams.get("ScheduleMaxHour");
            if (reminderMinHourStr!= null && reminderMaxHourStr != null) {
                int commonHour = Integer.parseInt(reminderMinHourStr);
                int maxHour = Integer.parseInt(reminderMaxHourStr);
                Random randomHour = new Random();
                // Picks uniformly in the inclusive range, e.g. bounds 1 and 5 give 1 + nextInt(5),
                // so 1 to 5; maxHour must not be below the minimum, or nextInt throws
                // IllegalArgumentException.
                reminderHour = commonHour + randomHour.nextInt(maxHour - commonHour + 1);
            }
            preferences.putInt("schedulehour", reminderHour);

            Random s = new Random();
            int max = 59;
            // nextInt(59) yields 0 to 58.
            reminderMinute = s.nextInt(max);
            preferences.putInt("scheduleminute", reminderMinute);

            preferences.commit();
        }

        scheduleMode = preferences.getInt("SyncSchedule", defaultSyncMode);

        if (debugLogging) {
            Log.v(CoreConfig.logTag, "SyncScheduleController - onCreate mScheduleMode " + scheduleMode + " mReminderHour " + reminderHour + " mReminderMinute " + reminderMinute);
        }

        // A time saved by an earlier run is registered as it stands, even if it has passed,
        // together with the interval for the mode just loaded.
        scheduleTime = preferences.getLong("scheduletime", -1);

        if (listenerRegister != null) {
            listenerRegister.registerScheduleListenerWithParams(this, scheduleTime, getScheduleInterval(), reminderHour, reminderMinute);
        }
    }

    /**
     * Keeps a stored time that is still at least a minute ahead instead of recomputing it.
     */
    public final void scheduleNext() {
        scheduleNextAction(false);
    }

    /**
     * Only logs; there is no instance state to release.
     */
    public static void destroy() {
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - onDestroy");
        }
    }

    /**
     * Always recomputes the next time from today's date.
     */
    public final void scheduleReset() {
        scheduleNextAction(true);
    }

    /**
     * Unregisters this listener only; the stored "scheduletime" is left as it is.
     */
    public final void resetSchedule() {
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - resetSchedule");
        }
        if (listenerRegister != null) {
            listenerRegister.unregisterScheduleListener(this);
        }
    }

    /**
     * The command extra must be present, since it is dereferenced without a null check; any other
     * command is ignored.
     */
    public final void handleCommand(Intent i) {
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - onNewCommand");
        }
        String command = i.getStringExtra("com.vallevel.service.command");
        if (command.equalsIgnoreCase("service.sync.SyncScheduleManager.setsyncschedule")) {
            final String DBID = "dbid";
            final String ONOFF = "onoff";
            final String SCHEDULE_MODE = "schedulemode";
            final String SCHEDULE_MODE_EX = "schedulemodeex";

            // A dbId of -1 means no database is addressed; a missing mode defaults to 1 and a
            // missing extra value to -1.
            int dbId = i.getIntExtra(DBID, -1);
            boolean onOff  = i.getBooleanExtra(ONOFF, false);
            int iScheduleMode = i.getIntExtra(SCHEDULE_MODE, 1);
            int iScheduleModeEx = i.getIntExtra(SCHEDULE_MODE_EX, -1);

            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - onNewCommand - COMMAND_SET_SYNC_SCHEDULE - DbId = " + dbId + " OnOff = " + onOff + " ScheduleMode = " + iScheduleMode + " scheduleModeEx = " + iScheduleModeEx);
            }

            // Read before saving, because saveScheduleSettings overwrites "SyncSchedule"; the
            // intent's mode is stored as it is, without the mapping setScheduleMode applies.
            boolean modeChanged = preferences.getInt("SyncSchedule", 1) != iScheduleMode;
            saveScheduleSettings(iScheduleMode, iScheduleModeEx);

            preferences.saveDbScheduleSync(dbId, onOff);

            if (debugLogging) {
                Log.v(CoreConfig.logTag, "SyncScheduleController - onReceive bOnOff " + onOff);
            }

            // Turning on always recomputes the schedule. Turning off with no database unregisters.
            // Turning off one database unregisters only when none remain, and otherwise recomputes
            // only if the mode changed.
            if (onOff == true) {
                scheduleNextAction(true);
            } else if (dbId == -1) {
                if (debugLogging) {
                    Log.d(CoreConfig.logTag, "SyncScheduleController - onNewCommand - COMMAND_SET_SYNC_SCHEDULE - No databases addressed - reset schedule.");
                }
                resetSchedule();
            } else {
                // Check if we still have scheduled elements
                int[] dbIds = preferences.getScheduledSyncDbs(syncManager.getSupportedDatabases());
                if ((dbIds == null) || (dbIds.length == 0)) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - onNewCommand - COMMAND_SET_SYNC_SCHEDULE - No database recorded for scheduling - Alarm should be reset.");
                    }
                    // No more scheduled databases, reset alarm
                    resetSchedule();
                } else if (modeChanged) {
                    scheduleNextAction(true);
                }
            }
        }
    }

    /**
     * Mode 1 may broadcast a sync event and then always reschedules; every other mode may enqueue
     * a sync but does not reschedule here.
     */
    @Override
    public final void onAlarm(Context context) {
        boolean canLaunchAction = false;
        scheduleMode = preferences.getInt("SyncSchedule", 1);

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - manageAction, mode = " + scheduleMode);
        }

        if (scheduleMode == 1) {
            // Manual mode: reminder
            int[] dbIds = preferences.getScheduledSyncDbs(syncManager.getSupportedDatabases());
            if (checkContentModified(dbIds)) {
                if (debugLogging) {
                    Log.d(CoreConfig.logTag, "SyncScheduleController - manageAction: content modified, proceed with action.");
                }
                // Falls back to 2 when the scheduled list is null or empty; otherwise the first
                // scheduled id goes into the event.
                int dbId = 2;
                if (dbIds != null && dbIds.length > 0) {
                    dbId = dbIds[0];
                }
                // Create sync event to send to service application
                TSyncEvent evt = new TSyncEvent((short) 16, dbId, null, -1, -1, -1, -1, 8240, 1);
                // Send sync event broadcast
                DeviceServiceApi.sendBroadcast(this.context, "send_api_event",
                        new Intent().putExtra("ApiLauncherClass", syncManager.getApiLauncherClass()).putExtra("sync_event", evt));
            } else if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - manageAction: content not modified, no action.");
            }
            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - manageAction: schedule next action.");
            }
            scheduleNextAction(true);
        } else {
            // Auto sync
            canLaunchAction = true;
            // Drops the action when the device booted less than 60000 ms (one minute) ago on the
            // elapsed-realtime clock, which counts time asleep.
            if (SystemClock.elapsedRealtime() < 60000) {
                if (CoreConfig.DEBUG) {
                    Log.v(CoreConfig.logTag, "SyncScheduleController - canLaunchAction delay since boot is too short drop action");
                }
                canLaunchAction = false;
            }
            if (canLaunchAction) {
                // Check if we even have content to sync
                int[] dbIds = preferences.getScheduledSyncDbs(syncManager.getSupportedDatabases());
                if (!checkContentModified(dbIds)) {
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - canLaunchAction no modification => no notification");
                    }
                    canLaunchAction = false;
                } else {
                    // Any nonzero precondition code cancels the sync; code 8216 only suppresses
                    // the log line.
                    int returnCode = syncManager.checkSyncPreconditions(true);
                    if (returnCode != 0) {
                        canLaunchAction = false;
                        if (returnCode != 8216 && CoreConfig.DEBUG) {
                            Log.v(CoreConfig.logTag, "SyncScheduleController - onReceive Wifi activated drop the sync");
                        }
                    }
                }
            }

            if (canLaunchAction) {
                if (debugLogging) {
                    Log.v(CoreConfig.logTag, "SyncScheduleController - launchAction ");
                }

                // Launch the sync
                int[] dbIds = preferences.getScheduledSyncDbs(syncManager.getSupportedDatabases());
                // The list is read again here; null skips the sync, while an empty array is still
                // enqueued.
                if (dbIds != null) {
                    // Builds a non-resumed, non-retried sync of the scheduled databases, with
                    // roaming allowed only when the sync manager permits it.
                    TSyncParam param = new TSyncParam(context);
                    param.setSyncCmd(1);
                    param.setDbIds(dbIds);
                    param.setSyncMainType("sync");
                    param.setResume(false);
                    param.setSyncType(1);
                    param.setRetrySync(false);
                    param.setStopIfNoChange(false);
                    param.setRoaming(syncManager.isRoamingSyncAllowed());
                    syncManager.enqueueSync(param);
                }
            }
        }
    }

    /**
     * Maps an external mode to the stored type: 0 to 1, 3 to 2, 4 to 3, 5 to 4 using monthlyModeEx
     * as the day, and 6 to 5; any other mode gives -1, which is not stored. The new mode is saved,
     * then unregistered, then scheduled again, so it takes effect at once.
     */
    protected final void setScheduleMode(int mode, int modeEx, int monthlyModeEx) {
        int type = -1;
        int newModeEx = modeEx;

        switch (mode) {
        case 0:
            type = 1;
            break;
        case 3:
            type = 2;
            break;
        case 4:
            type = 3;
            break;
        case 5:
            type = 4;
            newModeEx = monthlyModeEx;
            break;
        case 6:
            type = 5;
            break;
        default:
            break;
        }

        saveScheduleSettings(type, newModeEx);

        resetSchedule();

        scheduleNextAction(true);
    }

    /**
     * Unregisters whenever the type differs from the stored one, including a type of -1, then
     * writes the mode and the extra setting that belongs to it.
     */
    private void saveScheduleSettings(int type, int a_ScheduleModeEx) {
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Parameters: Type = " + type + " a_ScheduleModeEx = " + a_ScheduleModeEx);
        }

        boolean bNeedCommit = false;
        int dayOfWeek = -1;
        int mode = preferences.getInt("SyncSchedule", 1);

        if (mode != type) {
            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - ScheduleSettings has been changed ");
            }

            resetSchedule();
        }

        if (type != -1) {
            preferences.putInt("SyncSchedule", type);
            bNeedCommit = true;

            // Weekly: modeEx 1 to 7 maps to Calendar.SUNDAY to SATURDAY, which java.util.Calendar
            // also numbers 1 to 7; any other value keeps the stored weekday.
            if (type == 3) {
                if (debugLogging) {
                    Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Mode = WEEKLY");
                }

                if (a_ScheduleModeEx == 1) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Day = SUNDAY");
                    }
                    dayOfWeek = Calendar.SUNDAY;
                } else if (a_ScheduleModeEx == 2) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Day = MONDAY");
                    }
                    dayOfWeek = Calendar.MONDAY;
                } else if (a_ScheduleModeEx == 3) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Day = TUESDAY");
                    }
                    dayOfWeek = Calendar.TUESDAY;
                } else if (a_ScheduleModeEx == 4) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Day = WEDNESDAY");
                    }
                    dayOfWeek = Calendar.WEDNESDAY;
                } else if (a_ScheduleModeEx == 5) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Day = THURSDAY");
                    }
                    dayOfWeek = Calendar.THURSDAY;
                } else if (a_ScheduleModeEx == 6) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Day = FRIDAY");
                    }
                    dayOfWeek = Calendar.FRIDAY;
                } else if (a_ScheduleModeEx == 7) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Day = SATURDAY");
                    }
                    dayOfWeek = Calendar.SATURDAY;
                }

                if (dayOfWeek != -1) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - DAYOFWEEK = " + dayOfWeek);
                    }
                    preferences.putInt("autonewsyncdayofweek", dayOfWeek);
                    bNeedCommit = true;
                }
            } else if (type == 4) {
                if (debugLogging) {
                    Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Mode = MONTHLY");
                }

                if (a_ScheduleModeEx != -1) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - DayOfMonth = " + a_ScheduleModeEx);
                    }
                    // Clamped to daysPerMonth[1], 28, so a request for the 31st is stored as 28
                    // and that day exists in every month.
                    int fixDayMonth = Math.min(a_ScheduleModeEx, daysPerMonth[1]);
                    preferences.putInt("autonewsyncdayofmonth", fixDayMonth);
                    bNeedCommit = true;
                }
            } else if (type == 1) {
                if (debugLogging) {
                    Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Mode = MANUAL - REMINDER, value=" + (a_ScheduleModeEx > 0));
                }
                preferences.putBoolean("reminder", a_ScheduleModeEx > 0);

                preferences.commit();
                bNeedCommit = true;
            }
        }

        if (bNeedCommit) {
            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - saveScheduleSettings - Commit");
            }

            preferences.commit();
        }
    }

    private void scheduleNextAction(boolean bReset) {
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - scheduleNextAction - Reset = " + bReset);
        }

        // check if we have some databases for reminder

        int[] dbIds = preferences.getScheduledSyncDbs(syncManager.getSupportedDatabases());

        // Returns without unregistering and without clearing "scheduletime" when no database is
        // scheduled.
        if (dbIds == null || dbIds.length == 0) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - scheduleNextAction - No database set for scheduling");
            }
            return;
        }

        long previousScheduleTime = preferences.getLong("scheduletime", -1);
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - scheduleNextAction - OldReminderTime = " + previousScheduleTime);
        }

        scheduleMode = preferences.getInt("SyncSchedule", 1);

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - scheduleNextAction - ScheduleMode = " + scheduleMode);
        }

        // Mode 5 with changesMode 1 has no timed alarm: it optionally unregisters and clears the
        // stored time to -1.
        if (scheduleMode == 5 && changesMode == 1) {
            if (bReset) {
                resetSchedule();
            }
            if (previousScheduleTime != -1) {
                preferences.putLong("scheduletime", -1);
                preferences.commit();
            }
        } else {

            // Only mode 1 unregisters before registering again; other modes register over any
            // existing registration.
            if (bReset && (scheduleMode == 1) && listenerRegister != null) {
                listenerRegister.unregisterScheduleListener(this);
            }

            // Without reset, a stored time is reused, and only a missing one (-1) is computed
            // afresh.
            if (!bReset) {
                // Load schedule
                scheduleTime = previousScheduleTime;

                if (debugLogging) {
                    Log.v(CoreConfig.logTag, "SyncScheduleController - scheduleNextSync previous schedule at " + scheduleTime + " current time " + System.currentTimeMillis());
                }

                if (scheduleTime != -1) {
                    long delayToRecovery = 1000 * 60;
                    // A time less than one minute ahead counts as past and is moved to five
                    // minutes from now, e.g. a time 30 s away becomes 300 s away.
                    if (scheduleTime < System.currentTimeMillis() + delayToRecovery) {
                        if (debugLogging) {
                            Log.v(CoreConfig.logTag, "SyncScheduleController - scheduleNextSync previous schedule in the past ");
                        }

                        long delayTotoUpdateAlarm = 1000 * 60 * 5;
                        scheduleTime = System.currentTimeMillis() + delayTotoUpdateAlarm;
                    }
                } else {
                    scheduleTime = getNextAlarmTime();
                }
            } else {
                scheduleTime = getNextAlarmTime();
            }

            // Writes only when the time changed, avoiding a commit on every call.
            if (scheduleTime != previousScheduleTime) {
                // Store it
                preferences.putLong("scheduletime", scheduleTime);
                preferences.commit();
            }

            // Now reset the alarm if needed.
            if (scheduleTime != -1) {

                long scheduleTimeDebug = scheduleTime;
                // The debug flag registers an alarm 30 s from now, while the stored "scheduletime"
                // keeps the real value.
                if (debugReminder) {
                    scheduleTimeDebug = System.currentTimeMillis() + (1000 * 30);
                }

                repeatInterval = getScheduleInterval();

                if (debugLogging) {
                    long scheduleTimeDelayToLog = (scheduleTimeDebug - System.currentTimeMillis());
                    Log.v(CoreConfig.logTag, "SyncScheduleController - scheduleNextSync in " + (scheduleTimeDelayToLog / 1000 / 60) + " minutes then repeat every " + repeatInterval / 1000 / 60 + " minutes");
                }

                if (listenerRegister != null) {
                    listenerRegister.registerScheduleListenerWithParams(this, scheduleTimeDebug, getScheduleInterval(), reminderHour, reminderMinute);
                }
            }
        }
    }

    /**
     * Takes today at the reminder hour and minute and adds a whole number of days chosen by the
     * mode; seconds and milliseconds keep the current clock's values. Returns -1 for mode 1
     * without a reminder, for unknown modes and for mode 5 with changesMode 1. The offset counts
     * from today's date, e.g. daily at 10:20 gives tomorrow at 10:20 whether or not today's 10:20
     * has passed.
     */
    private long getNextAlarmTime() {

        long nextTime = -1;
        int scheduleDelay = -1;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        if (debugLogging) {
            Log.v(CoreConfig.logTag, "SyncScheduleController - getNextAlarmTime - Current Day of Month " + cal.get(Calendar.DAY_OF_MONTH) + " Month " + (cal.get(Calendar.MONTH) + 1) + " Year " + cal.get(Calendar.YEAR) + " Hour of Day "
                    + cal.get(Calendar.HOUR_OF_DAY) + " M " + cal.get(Calendar.MINUTE));
        }

        // With an unset hour of -1, the lenient Calendar moves to 23:00 of the previous day.
        cal.set(Calendar.HOUR_OF_DAY, reminderHour);
        cal.set(Calendar.MINUTE, reminderMinute);

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - getNextAlarmTime - Reminder Hour = " + reminderHour + " Minute = " + reminderMinute);
        }

        switch (scheduleMode) {
        case 1:
            if (isReminderEnabled()) {
                if (debugLogging) {
                    Log.d(CoreConfig.logTag, "SyncScheduleController - getScheduleDelay - Schedule Mode MANUAL, REMINDER");
                }

                // The stored "reminderdelay" in days overrides the configured SyncReminderDelay,
                // which defaults to 30.
                scheduleDelay = preferences.getInt("reminderdelay", reminderDelay);
            } else {
                if (debugLogging) {
                    Log.d(CoreConfig.logTag, "SyncScheduleController - getScheduleDelay - Schedule Mode MANUAL, no REMINDER");
                }
            }
            break;
        case 2:
            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - getScheduleDelay - Schedule Mode DAILY");
            }
            scheduleDelay = 1;
            break;
        case 3:
            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - getScheduleDelay - Schedule Mode WEEKLY");
            }
            scheduleDelay = getWeeklyDelay(cal, preferences.getInt("autonewsyncdayofweek", defaultDayOfWeek));
            break;
        case 4:
            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - getScheduleDelay - Schedule Mode MONTHLY");
            }
            scheduleDelay = getMonthlyDelay(cal, preferences.getInt("autonewsyncdayofmonth", defaultDayOfMonth));
            break;
        case 5:
            if (debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - getScheduleDelay - Schedule Mode AT CHANGES");
            }

            switch (changesMode) {
            case 2:
                scheduleDelay = 1;
                break;
            case 3:
                scheduleDelay = getWeeklyDelay(cal, preferences.getInt("autonewsyncdayofweek", defaultDayOfWeek));
                break;
            case 4:
                scheduleDelay = getMonthlyDelay(cal, preferences.getInt("autonewsyncdayofmonth", defaultDayOfMonth));
                break;

            default:
                break;
            }
            break;
        default:
            break;
        }

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - getScheduleDelay - Schedule in #days " + scheduleDelay);
        }

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - getNextAlarmTime - Schedule Delay = " + scheduleDelay);
        }

        if (scheduleDelay == -1) {
            nextTime = -1;
        } else {
            // DAY_OF_YEAR addition carries across month and year ends, e.g. 25 days from the 20th
            // of a 30-day month lands on the 15th of the next.
            cal.add(Calendar.DAY_OF_YEAR, scheduleDelay);

            if (debugLogging) {
                Log.v(CoreConfig.logTag, "SyncScheduleController - getNextAlarmTime - Scheduled Day of Month " + cal.get(Calendar.DAY_OF_MONTH) + " Day of Week " + (cal.get(Calendar.DAY_OF_WEEK) - 1) + " Month " + (cal.get(Calendar.MONTH) + 1)
                        + " Year " + cal.get(Calendar.YEAR) + " HoD " + cal.get(Calendar.HOUR_OF_DAY) + " M " + cal.get(Calendar.MINUTE));
            }
            nextTime = cal.getTimeInMillis();
        }

        return nextTime;
    }

    /**
     * Returns repeat interval.
     */
    private long getScheduleInterval() {
        // Modes 1 and 4 repeat every fixed 30 days, not every calendar month; -1 is returned for
        // unknown modes and for mode 5 with changesMode 1.
        long interval = -1;
        switch (scheduleMode) {
        case 1:
        case 4:
            interval = DateUtils.DAY_IN_MILLIS * 30;
            break;
        case 2:
            interval = DateUtils.DAY_IN_MILLIS;
            break;
        case 3:
            interval = DateUtils.WEEK_IN_MILLIS;
            break;
        case 5:
            switch (changesMode) {
            case 2:
                interval = DateUtils.DAY_IN_MILLIS;
                break;
            case 3:
                interval = DateUtils.WEEK_IN_MILLIS;
                break;
            case 4:
                interval = DateUtils.DAY_IN_MILLIS * 30;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return interval;
    }

    /**
     * The stored "reminder" flag wins over the EnableSyncReminder default.
     */
    protected final boolean isReminderEnabled() {
        return preferences.getBoolean("reminder", reminderEnabled);
    }

    /**
     * Calls launchDatabaseSync for each id in order and stops at the first positive count; null or
     * all non-positive counts give false.
     */
    private boolean isContentModified(int[] dbCreatedIds) {
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - isContentModified mbCheckForModificationBeforeAction ");
        }

        boolean bResult = false;

        if (dbCreatedIds != null) {
            for (int i : dbCreatedIds) {
                int syncedNumber = syncManager.launchDatabaseSync(i);
                if (syncedNumber > 0) {
                    if (debugLogging) {
                        Log.d(CoreConfig.logTag, "SyncScheduleController - isContentModified modifications detected for dbid " + i);
                    }
                    bResult = true;
                    break;
                }
            }
            if (!bResult && debugLogging) {
                Log.d(CoreConfig.logTag, "SyncScheduleController - isContentModified no modification => no notification");
            }
        }

        return bResult;
    }

    /**
     * Only probes the databases when checkModification is set; otherwise returns true, even for a
     * null or empty list.
     */
    private boolean checkContentModified(int[] dbCreatedIds) {
        // Check if autosync is actually necessary
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - checkIfContentMustBeModified mbCheckForModificationBeforeAction " + checkModification);
        }

        if (checkModification) {
            return isContentModified(dbCreatedIds);
        }

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - isContentModified retrun true");
        }

        return true;
    }

    /**
     * Returns 1 to 7 days to the next matching weekday after today, with today itself giving 7.
     */
    private static int getWeeklyDelay(Calendar aNextDate, int dayOfWeek) {

        int delay = 0;

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - getWeeklyDelay - DayOfWeek = " + dayOfWeek);
        }

        int currentDayWeek = aNextDate.get(Calendar.DAY_OF_WEEK);
        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - getWeeklyDelay - CurrentDayOWeek = " + currentDayWeek);
        }

        // E.g. today Thursday (5) and target Monday (2) give 7 - 3 = 4; target Saturday (7) takes
        // the else branch and gives 7 - 5 = 2.
        if (currentDayWeek >= dayOfWeek) {
            delay = currentDayWeek - dayOfWeek;
            delay = (7 - delay) * 1;
        } else {
            delay = dayOfWeek - currentDayWeek;
            delay = delay * 1;
        }

        return delay;
    }

    /**
     * Days from today to the next target day of month, clamped to the end of the month it falls
     * in.
     */
    private int getMonthlyDelay(Calendar aNextDate, int dayOfMonth) {
        int delay = 0;

        if (debugLogging) {
            Log.d(CoreConfig.logTag, "SyncScheduleController - getMonthlyDelay - DayOfMonth = " + dayOfMonth);
        }

        int currentDayMonth = 0;
        int currentMonthEndDay = 0;
        int nextMonthEndDay = 0;
        boolean leapYear;

        currentDayMonth = aNextDate.get(Calendar.DAY_OF_MONTH);
        currentMonthEndDay = aNextDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Steps one month forward to read the next month's length, then back. Setting DAY_OF_MONTH
        // again undoes the clamping, e.g. the 31st plus one month becomes the 28th or 29th, and
        // minus one month would leave it there.
        aNextDate.add(Calendar.MONTH, 1);
        nextMonthEndDay = aNextDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        aNextDate.add(Calendar.MONTH, -1);
        aNextDate.set(Calendar.DAY_OF_MONTH, currentDayMonth);

        // A target equal to today counts as passed and goes a full month ahead, e.g. the 20th of a
        // 30-day month with target 15 gives 30 - 20 + 15 = 25 days.
        if (currentDayMonth >= dayOfMonth) {
            if (dayOfMonth > nextMonthEndDay) {
                dayOfMonth = nextMonthEndDay;
            }
            delay = currentMonthEndDay - currentDayMonth + dayOfMonth;
            delay = delay * 1;
        } else if (dayOfMonth > currentMonthEndDay) {
            delay = currentMonthEndDay - currentDayMonth;
            delay = delay * 1;
            // Already on the last day: the target becomes today's day in the next month, clamped
            // to that month's length, e.g. the 30th of a 30-day month followed by a 31-day month
            // gives the 30th, 30 days on.
            if (delay == 0) {
                int day;
                int month;
                int year;
                day = aNextDate.get(Calendar.DAY_OF_MONTH);
                month = aNextDate.get(Calendar.MONTH);
                year = aNextDate.get(Calendar.YEAR);
                int nextMonthDayOfMonth = day;

                if (month == 11) {
                    year++;
                    month = 0;
                } else {
                    month++;
                }

                // Gregorian rule: divisible by 4 and not by 100, or divisible by 400.
                leapYear = ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);

                int monthLength = daysPerMonth[month];

                if (month == 1) {
                    monthLength = leapYear ? 29 : 28;
                }

                nextMonthDayOfMonth = Math.min(nextMonthDayOfMonth, monthLength);

                Calendar cal = Calendar.getInstance();

                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, nextMonthDayOfMonth);


                // The second calendar keeps the current time of day, so Math.round turns the
                // millisecond gap into the nearest whole number of days.
                delay = (int) Math.round((cal.getTimeInMillis() - aNextDate.getTimeInMillis()) / (1000.0 * 60.0 * 60.0 * 24.0));
            }
        } else {
            // Target later this month: the plain difference, e.g. from the 5th to the 12th is 7
            // days.
            int daysToAdd = dayOfMonth - currentDayMonth;
            delay = daysToAdd;
            delay = delay * 1;
        }
        return delay;
    }

}
