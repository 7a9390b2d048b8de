/*
 * Finds and remembers the device calendar that sync uses. It queries the platform calendar
 * provider and keeps the choice in the shared preferences file "syncmanagerprefsfile". The nested
 * table classes pick provider URIs, column names and access levels by API level once, at class
 * load. The top-level methods build their queries from these classes and read columns by their
 * position in Calendars.projection. checkCalendarState checks the stored account and calendar,
 * clears a selection that has vanished, auto-selects the first writable calendar when nothing
 * valid is stored, and folds its internal states into codes 1 to 4. TCalendar carries the stored
 * values, and the ...ForSync methods read and write subsets of the same keys.
 */
package com.vallevel.tools.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.AccountToolsEx;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarTools {
  /**
   * Constant false whatever CoreConfig.DEBUG is, so every debug log in this class is skipped.
   */
  static final boolean debug = CoreConfig.DEBUG && false;
  /**
   * Read once at class initialization; every API-level choice in the nested classes uses this
   * value.
   */
  public static int apiLevel = VersionTools.getSdkVersion();
  /**
   * Provider authority: "calendar" below API 5, "com.android.calendar" from then on.
   */
  public static final String authority = apiLevel < android.os.Build.VERSION_CODES.ECLAIR ? "calendar" : "com.android.calendar";

  //------------------------------------------------------------------------------------------------
  // internal states: -2 error, -1 undefined, 0 no writable calendar, 1 ok
  public static int checkCalendarState(final Context a_context, boolean a_accountMandatory, final ArrayList<TCalendar> a_calendarsFound) {
    // The internal state starts as undefined (-1) and is mapped to the returned code at the end:
    // -2 gives 4, 0 (no writable calendar) gives 1, 1 (ok) gives 3, and 2 gives 2.
    // a_calendarsFound is filled only when auto-selection runs.
    int _result = -1;
    Cursor _cursor = null;

    // The current stored selection; the steps below check it against the provider and keep it,
    // replace it or clear it.
    TCalendar _prefs = TCalendar.loadFromPrefs(a_context);

    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: from prefs= " + _prefs.toString());
    }

    if (_prefs != null) {
      if (a_accountMandatory) {
        // When both stored account fields are empty, this returns the external error code 4. It
        // skips the auto-selection below.
        if (TextUtils.isEmpty(_prefs.accountName)&&TextUtils.isEmpty(_prefs.accountType)) {
          return 4;
        }
        try {
          // Checks that the stored account has at least one calendar at owner access level or
          // above; an empty name or type becomes IS NULL in the selection.
          _cursor = a_context.getContentResolver().query(Calendars.getUri(), Calendars.projection, Calendars.buildAccountSelection(new SyncAccount(_prefs.accountName, _prefs.accountType), -1), null, null);
          if (_cursor != null) {
            if (_cursor.moveToFirst()) {
              if (debug) {
                Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: account found. OK.");
              }
              _result = 1;
            }
            else {
              // The account has no writable calendar, so this counts as an error: the id check and
              // auto-selection are skipped, and the method ends with code 4.
              _result = -2;
            }
          }
          else {
            _result = -2;
          }
        }
        catch (Exception _ex) {
          Log.e(CoreConfig.logTag, "CalendarTools - checkCalendarState: exception while retrieving the list of calendars", _ex);
          _result = -2;
        }
        finally {
          if (_cursor != null) {
            _cursor.close();
            _cursor = null;
          }
        }
      }
      else {
        // Without the account requirement, the state stays undefined unless the stored calendar is
        // confirmed below.
        _result = -1;
      }
      // Runs after a confirmed or skipped account check, and only when an id is stored; id -1
      // means nothing is stored.
      if ((_result != -2)&&(_prefs.id != -1)) {
        try {
          // Columns are read in Calendars.projection order: index 1 is the owner account and index
          // 2 the display name.
          _cursor = a_context.getContentResolver().query(Calendars.getUri(), Calendars.projection, "_id=?", new String[]{String.valueOf(_prefs.id)}, null);
          if (_cursor != null) {
            if (_cursor.moveToFirst()) {
              if (debug) {
                Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: calendar found");
              }
              String _name = _cursor.getString(2);
              String _owner = _cursor.getString(1);
              TCalendar _newValues = new TCalendar(_prefs.id, _name, _owner);
              if (debug) {
                Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: values " + _newValues.toString());
              }
              // On a mismatch the state is left as it was: 1 if the account was confirmed (giving
              // code 3), otherwise -1, which leads to auto-selection below.
              if (_prefs.matches(_newValues)) {
                if (debug) {
                  Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: same calendar found. OK.");
                }
                _result = 1;
              }
            }
            else {
              if (debug) {
                Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: calendar not found");
              }
              // The stored calendar is gone, so the selection is cleared. With a confirmed account
              // (1) no replacement is auto-selected and the result is reported as not selected.
              TCalendar.saveToPrefs(a_context, null);
              if (_result == 1) {
                _result = 2;
              }
            }
          }
          else {
            Log.e(CoreConfig.logTag, "CalendarTools - checkCalendarState: cursor is null.");
            _result = -2;
          }
        }
        catch (Exception _ex) {
          Log.e(CoreConfig.logTag, "CalendarTools - checkCalendarState: exception while retrieving the list of calendars", _ex);
          _result = -2;
        }
        finally {
          if (_cursor != null) {
            _cursor.close();
            _cursor = null;
          }
        }
      }
    }

    // Also reached when the stored calendar vanished without an account check. Example: three
    // writable calendars found, so the first is saved, the state becomes 1 and the method returns
    // 3. With none found the state is 0 and it returns 1.
    if (_result == -1) {
      // let's try to find a default calendar...
      ArrayList<TCalendar> _calendarsFound = (a_calendarsFound != null) ? a_calendarsFound : new ArrayList<TCalendar>();
      // Returns -2 when the provider gives no cursor; that value passes through to code 4.
      int _nbOfCalendars = countWritableCalendars(a_context, _calendarsFound);
      _result = _nbOfCalendars;
      if (debug) {
        Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: found calendars candidates "+_nbOfCalendars);
      }
      if (_nbOfCalendars > 0) {
        TCalendar _calendarToUse = _calendarsFound.get(0);
        // The auto-selected TCalendar has null account fields, so this also stores null as the
        // account name and type.
        TCalendar.saveToPrefs(a_context, _calendarToUse);
        Log.i(CoreConfig.logTag, "CalendarTools - checkCalendarState: new auto-selected calendar: "+_calendarToUse.toString());
        _result = 1;
      }
    }

    if (_result == -2) {
      Log.e(CoreConfig.logTag, "CalendarTools - checkCalendarState: error while identifying calendars.");
      _result = 4;
    }
    else {
      if (_result == 0) {
        _result = 1;
      }
      else {
        if (_result == 1) {
          _result = 3;
        }
        else {
          // Only state 2 arrives here: a stored calendar that vanished under a confirmed account.
          _result = 2;
        }
      }
    }
    return _result;
  }
  //------------------------------------------------------------------------------------------------
  public static List<ContactAccount> listCalendarAccounts(final Context a_context) {
    // Starts from the accounts the system reports. It then appends local-type accounts that own a
    // calendar at owner access level or above, skipping any the list's contains check already
    // finds.
    List<ContactAccount> _accounts = AccountToolsEx.getCalendarAccountsFromSystem(a_context);
    Cursor _cursor = null;
    try {
      String _selection = CalendarContract.Calendars.ACCOUNT_TYPE+" =? AND "+Calendars.accessLevelColumn+">=?";
      _cursor = a_context.getContentResolver().query(Calendars.getUri(), new String[]{CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE},
                                                     _selection, new String[]{CalendarContract.ACCOUNT_TYPE_LOCAL, String.valueOf(Calendars.minAccessLevel)}, null);
      // calendar accounts
      if (_cursor != null) {
        if (_cursor.moveToFirst()) {
          ContactAccount _contactAccount = null;
          do {
            // Column 0 is the account name and column 1 the type, in the order of the projection
            // just above.
            _contactAccount = new ContactAccount(a_context, _cursor.getString(0), _cursor.getString(1), false);
            if (!_accounts.contains(_contactAccount)) {
              _accounts.add(_contactAccount);
            }
          } while (_cursor.moveToNext());
        }
      }
    }
    catch (Exception _ex) {
      // On failure, the accounts gathered so far are still returned.
      Log.e(CoreConfig.logTag, "CalendarTools - listCalendarAccounts: exception while retrieving the list of calendar accounts", _ex);
    }
    finally {
      if (_cursor != null) {
        _cursor.close();
      }
    }
    return _accounts;
  }
  //------------------------------------------------------------------------------------------------
  private static int countWritableCalendars(final Context a_context, final ArrayList<TCalendar> a_calendarList) {
    // Returns the number of calendars at owner access level or above, or -2 when the provider
    // gives no cursor. If the query throws, it returns the value reached so far, which is 0 when
    // the exception comes before counting.
    int _result = 0;

    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - getNumberOfWritableCalendars");
    }
    Cursor _cursor = null;
    try {
      _cursor = a_context.getContentResolver().query(Calendars.getUri(), Calendars.projection, Calendars.accessLevelColumn+">=?", new String[]{String.valueOf(Calendars.minAccessLevel)}, null);
      if (_cursor != null) {
        _result = _cursor.getCount();
        if (a_calendarList != null) {
          // The cursor starts before the first row, so moveToNext visits every row; the count was
          // taken before the list is filled.
          while (_cursor.moveToNext()) {
            String _name = _cursor.getString(2);
            if (debug) {
              Log.d(CoreConfig.logTag, "CalendarTools - getNumberOfWritableCalendars: found writable calendar "+_name);
            }
            // Column 0 is the calendar id; the new TCalendar carries no account.
            a_calendarList.add(new TCalendar(_cursor.getLong(0), _name, _cursor.getString(1)));
          }
        }
        if (debug) {
          Log.d(CoreConfig.logTag, "CalendarTools - getNumberOfWritableCalendars: # of calendars: "+_result);
        }
      }
      else {
        Log.e(CoreConfig.logTag,"CalendarTools - getNumberOfWritableCalendars: invalid cursor.");
        _result = -2;
      }
    }
    catch (Exception _ex) {
      Log.e(CoreConfig.logTag,"CalendarTools - getNumberOfWritableCalendars: exception while retrieving the list of calendars", _ex);
    }
    finally {
      if (_cursor != null) {
        _cursor.close();
        _cursor = null;
      }
    }
    return _result;
  }
  //------------------------------------------------------------------------------------------------
  public static long loadCalendarIdForSync(final Context a_context) {
    SharedPreferencesManager _prefsMgr = new SharedPreferencesManager(a_context, "syncmanagerprefsfile");
    // Same key that TCalendar reads and writes; -1 means no calendar is stored.
    long _result = _prefsMgr.getLong("CalendarId", -1);
    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - loadCalendarIdForSync: id="+_result);
    }
    return _result;
  }
  //------------------------------------------------------------------------------------------------
  public static ContactAccount loadCalendarAccountForSync(final Context a_context) {
    SharedPreferencesManager _prefsMgr = new SharedPreferencesManager(a_context, "syncmanagerprefsfile");
    // Missing account keys give empty strings here, whereas TCalendar.loadFromPrefs yields null
    // for the same keys.
    ContactAccount _result = new ContactAccount(a_context, _prefsMgr.getString("CalendarAccountName", ""), _prefsMgr.getString("CalendarAccountType", ""), false);
    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - loadCalendarAccountForSync: account="+_result);
    }
    return _result;
  }
  //------------------------------------------------------------------------------------------------
  public static void saveCalendarIdForSync(final Context a_context, SharedPreferencesManager a_prefsManager, long a_calendarId) {
    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - saveCalendarIdForSync a_CalendarId:" + a_calendarId);
    }
    // With a null manager nothing is saved. Otherwise the id is written only if a calendar with
    // that id exists, together with its current name and owner, so a later matches check compares
    // against live values. The stored account keys are left as they are.
    if (a_prefsManager != null) {
      Cursor _cursor = null;
      try {
        _cursor = a_context.getContentResolver().query(Calendars.getUri(), Calendars.projection, "_id=?", new String[]{String.valueOf(a_calendarId)}, null);
        if (_cursor != null) {
          if (_cursor.moveToFirst()) {
            if (debug) {
              Log.d(CoreConfig.logTag, "CalendarTools - saveToPrefs: calendar found");
            }
            String _name = _cursor.getString(2);
            String _owner = _cursor.getString(1);
            if (debug) {
              Log.d(CoreConfig.logTag, "CalendarTools - saveToPrefs: dbname "+_name);
            }
            a_prefsManager.putLong("CalendarId", a_calendarId);
            a_prefsManager.putString("CalendarName", _name);
            a_prefsManager.putString("CalendarOwner", _owner);
            a_prefsManager.commit();
          }
        }
      }
      catch (Exception _ex) {
        Log.e(CoreConfig.logTag, "CalendarTools - saveCalendarIdForSync: exception while retrieving the list of calendars", _ex);
      }
      finally {
        if (_cursor != null) {
          _cursor.close();
        }
      }
    }
  }
  //------------------------------------------------------------------------------------------------
  public static void saveCalendarAccountForSync(SharedPreferencesManager a_prefsManager, String a_calendarAccountName, String a_calendarAccountType) {
    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - saveCalendarAccountForSync:" + a_calendarAccountName + "/" + a_calendarAccountType);
    }
    // Both values are written as given, null or empty included; nothing here checks that such an
    // account exists.
    if (a_prefsManager != null) {
      a_prefsManager.putString("CalendarAccountName", a_calendarAccountName);
      a_prefsManager.putString("CalendarAccountType", a_calendarAccountType);
      a_prefsManager.commit();
    }
  }

  public static class Attendees extends CalendarTable {
    /**
     * Below API 14 the URI is built from the provider authority; from API 14 on, the
     * CalendarContract URI is used.
     */
    private static Uri uri = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? buildUri("attendees") : CalendarContract.Attendees.CONTENT_URI;
    /**
     * Each conditional picks the same CalendarContract column on both sides, so the projection is
     * the same on every API level.
     */
    public static final String[] projection = new String[] {CalendarContract.Attendees._ID, CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Attendees.ATTENDEE_NAME : CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Attendees.ATTENDEE_RELATIONSHIP : CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Attendees.ATTENDEE_STATUS : CalendarContract.Attendees.ATTENDEE_STATUS,
            CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Attendees.ATTENDEE_TYPE : CalendarContract.Attendees.ATTENDEE_TYPE};

    public static Uri getUri() {
      // With verbose logging on, each access is logged together with the caller's location.
      if (CoreConfig.verbose) {
        SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
      }
      return uri;
    }
  }

  static abstract class CalendarTable {
    CalendarTable() {
    }

    // returns null from API 14 on, where the CalendarContract URIs are used instead
    protected static Uri buildUri(final String a_tableName) {
      Uri uri = null;
      if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.FROYO) { // < 2.2
        uri = Uri.parse("content://calendar/"+a_tableName);
      }
      else if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // < 4.0
        uri = Uri.parse("content://"+CalendarTools.authority+"/"+a_tableName);
      }
      if (CoreConfig.verbose) {
        SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
      }
      return uri;
    }
  }

  public static class Calendars extends CalendarTable {
    /**
     * Pre-API-14 column names are literal strings; from API 14 on, the CalendarContract names are
     * used.
     */
    public static final String visibleColumn = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "visible" : CalendarContract.Calendars.VISIBLE;
    public static final String colorColumn = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "calendar_color" : CalendarContract.Calendars.CALENDAR_COLOR;
    public static final String displayNameColumn = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "displayName" : CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
    public static final String accessLevelColumn = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "access_level" : CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
    /**
     * Readers in CalendarTools depend on this order: 0 id, 1 owner account, 2 display name, 3
     * access level.
     */
    public static final String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.OWNER_ACCOUNT, displayNameColumn, accessLevelColumn};

    /**
     * Owner level is the minimum for a calendar to count as writable everywhere in this class.
     */
    public static final int minAccessLevel = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 700 : CalendarContract.Calendars.CAL_ACCESS_OWNER;

    private static Uri uri = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? buildUri("calendars") : CalendarContract.Calendars.CONTENT_URI;

    /**
     * Same leading columns as projection, with the color appended at index 4.
     */
    public static final String[] projectionWithColor = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.OWNER_ACCOUNT, displayNameColumn, accessLevelColumn, colorColumn};

    public static Uri getUri() {
      if (CoreConfig.verbose) {
        SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
      }
      return uri;
    }

    public static final String calendarAuthority = CalendarTools.authority;

    public static String buildAccountSelection(final SyncAccount a_syncAccount, final long a_calendarId) {
      // Builds a literal WHERE clause and quotes values with sqlEscapeString; an empty name or
      // type matches rows where that column is null. Example on API 10 with name "a@b" and an
      // empty type: account_name  = 'a@b' AND account_type IS NULL AND access_level>= 700.
      return "account_name "+(TextUtils.isEmpty(a_syncAccount.getAccountName()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_syncAccount.getAccountName()))+""
          +" AND account_type"+" "+(TextUtils.isEmpty(a_syncAccount.getAccountType()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_syncAccount.getAccountType()))
          +" AND "+accessLevelColumn+">= "+String.valueOf(minAccessLevel);
    }
  }

  public static class Events extends CalendarTable {
    private static Uri uri = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? buildUri("events") : CalendarContract.Events.CONTENT_URI;

    public static Uri getUri() {
      if (CoreConfig.verbose) {
        SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
      }
      return uri;
    }

    public static final String originalIdColumn = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "originalEvent" : CalendarContract.Events.ORIGINAL_ID;

    public static String buildSelection(final ContactAccount a_contactAccount, final long a_calendarId, final boolean a_noPhoneContacts) {
      // A null account filters by calendar id; otherwise the filter is by account, as in
      // Calendars.buildAccountSelection. Example on API 16 with no account, id 5 and
      // a_noPhoneContacts false: calendar_id=5 AND deleted<>1 AND original_id IS NULL.
      String _extraFilter = "";

      if (a_contactAccount == null) {
        _extraFilter = "calendar_id="+a_calendarId;
      }
      else {
        _extraFilter = "account_name "+(TextUtils.isEmpty(a_contactAccount.getName()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_contactAccount.getName()))+""
            +" AND account_type"+" "+(TextUtils.isEmpty(a_contactAccount.getType()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_contactAccount.getType()))
            +" AND "+Calendars.accessLevelColumn+">= "+String.valueOf(Calendars.minAccessLevel);
      }

      if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.FROYO) {
        // Below API 8 only this case adds the contact filter, and it replaces the whole filter.
        // With an account given, the flag has no effect there, and deleted or exception rows are
        // not filtered.
        if (a_noPhoneContacts&&(a_contactAccount == null)) {
          _extraFilter = "calendar_id="+a_calendarId+" AND contact_data_id IS NULL";
        }
      }
      else {
        // Leaves out rows marked deleted and rows with an original id, which are exceptions to
        // recurring events.
        _extraFilter += " AND deleted<>1 AND "+originalIdColumn+" IS NULL";
        if (a_noPhoneContacts) {
          if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            _extraFilter += " AND contact_data_id IS NULL";
          }
          else {
            // From API 14 on, contact rows are left out by their owner account instead of by
            // contact_data_id.
            _extraFilter += " AND ownerAccount<>\"#contacts@group.v.calendar.google.com\"";
          }
        }
      }
      return _extraFilter;
    }

    /**
     * Column positions follow this order; Instances.instancesProjection keeps the same positions.
     */
    public static final String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DURATION,
        CalendarContract.Events.RRULE, CalendarContract.Events.EXRULE, CalendarContract.Events.RDATE, CalendarContract.Events.EXDATE,
        CalendarContract.Events.HAS_ALARM, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.HAS_ATTENDEE_DATA,
        CalendarContract.Events.SYNC_DATA1, CalendarContract.Events.SYNC_DATA2, CalendarContract.Events.SYNC_DATA5, CalendarContract.Events.IS_ORGANIZER, CalendarContract.Events.STATUS};

    public static String statusToString(final int a_status) {
      String status = "CANCELED";
      // Any status other than tentative or confirmed, unknown values included, yields "CANCELED".
      switch (a_status) {
        case CalendarContract.Events.STATUS_TENTATIVE: status = "TENTATIVE"; break;
        case CalendarContract.Events.STATUS_CONFIRMED: status = "CONFIRMED"; break;
      }
      return status;
    }
  }

  /**
   * The static getUri and projection inherited from Events still refer to events. Instance queries
   * use instancesUri and instancesProjection.
   */
  public static class Instances extends Events {
    /**
     * Below API 14 the URI ends in instances/when.
     */
    private static Uri instancesUri = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? buildUri("instances/when") : CalendarContract.Instances.CONTENT_URI;

    /**
     * Same positions as Events.projection, with the event id first. The sync columns are aliased
     * to their own names so the result columns keep them.
     */
    public static final String[] instancesProjection = new String[]{CalendarContract.Instances.EVENT_ID, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DURATION,
        CalendarContract.Events.RRULE, CalendarContract.Events.EXRULE, CalendarContract.Events.RDATE, CalendarContract.Events.EXDATE,
        CalendarContract.Events.HAS_ALARM, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.HAS_ATTENDEE_DATA,
        CalendarContract.Events.SYNC_DATA1+" as "+CalendarContract.Events.SYNC_DATA1, CalendarContract.Events.SYNC_DATA2+" as "+CalendarContract.Events.SYNC_DATA2, CalendarContract.Events.SYNC_DATA5+" as "+CalendarContract.Events.SYNC_DATA5,
        CalendarContract.Events.IS_ORGANIZER, CalendarContract.Events.STATUS};

    public static final Cursor query(final ContentResolver a_contentResolver, final String[] a_projection, final String a_selection, final String[] a_selectionArgs,
                                     final long a_startDate, final long a_endDate, final String a_sortOrder) {
      // Start and end are appended as path segments; for example, start 1000 and end 2000 add
      // /1000/2000 to the instances URI.
      Uri.Builder builder = instancesUri.buildUpon();
      ContentUris.appendId(builder, a_startDate);
      ContentUris.appendId(builder, a_endDate);
      Uri uri = builder.build();
      if (CalendarTools.debug) {
        Log.d(CoreConfig.logTag, "CalendarTools - query: query uri="+uri+", projection="+ Arrays.toString(a_projection)+", selection="+a_selection+", args="+Arrays.toString((String[])null)+", sort="+a_sortOrder);
      }
      // a_selectionArgs is not passed on, so the selection must hold its values inline rather than
      // as ? placeholders.
      return a_contentResolver.query(uri, a_projection, a_selection, null, a_sortOrder);
    }
  }

  public static class Reminders extends CalendarTable {
    public static final int defaultMethod = CalendarContract.Reminders.METHOD_DEFAULT;
    /**
     * Read positions: 0 id, 1 event id, 2 minutes, 3 method.
     */
    public static final String[] projection = new String[]{CalendarContract.Reminders._ID,CalendarContract.Reminders.EVENT_ID,CalendarContract.Reminders.MINUTES,CalendarContract.Reminders.METHOD};

    private static Uri uri = CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? buildUri("reminders") : CalendarContract.Reminders.CONTENT_URI;

    public static Uri getUri() {
      if (CoreConfig.verbose) {
        SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
      }
      return uri;
    }
  }

  public static class TCalendar {

      /**
       * -1 marks no calendar, matching the default read from preferences.
       */
      long id = -1;
      String name = null;
      String owner = null;
      String accountName = null;
      String accountType = null;

      static TCalendar loadFromPrefs(Context a_context) {
          // Always returns an object; missing keys give id -1 and null strings.
          SharedPreferencesManager prefsManager = new SharedPreferencesManager(a_context, "syncmanagerprefsfile");
          long calendarId = prefsManager.getLong("CalendarId", -1L);
          String calendarName = prefsManager.getString("CalendarName", null);
          String calendarOwner = prefsManager.getString("CalendarOwner", null);
          String calendarAccountName = prefsManager.getString("CalendarAccountName", null);
          String calendarAccountType = prefsManager.getString("CalendarAccountType", null);
          return new TCalendar(calendarId, calendarName, calendarOwner, calendarAccountName, calendarAccountType);
      }

      // a null calendar clears the stored selection
      static void saveToPrefs(Context a_context, TCalendar a_calendar) {
          SharedPreferencesManager prefsManager = new SharedPreferencesManager(a_context, "syncmanagerprefsfile");
          // With a null calendar, all five keys are reset: the id to -1 and the strings to null.
          prefsManager.putLong("CalendarId", a_calendar == null ? -1L : a_calendar.id);
          prefsManager.putString("CalendarName", a_calendar == null ? null : a_calendar.name);
          prefsManager.putString("CalendarOwner", a_calendar == null ? null : a_calendar.owner);
          prefsManager.putString("CalendarAccountName", a_calendar == null ? null : a_calendar.accountName);
          prefsManager.putString("CalendarAccountType", a_calendar != null ? a_calendar.accountType : null);
          prefsManager.commit();
      }

      TCalendar(long a_id, String a_name, String a_owner, String a_accountName, String a_accountType) {
          this.id = a_id;
          this.name = a_name;
          this.owner = a_owner;
          this.accountName = a_accountName;
          this.accountType = a_accountType;
      }

      public TCalendar(long a_id, String a_name, String a_owner) {
          // Leaves the account null; saving such an object clears the stored account name and
          // type.
          this(a_id, a_name, a_owner, null, null);
      }

      @Override
      public String toString() {
          // The account fields are not included.
          return "" + this.id + ", " + this.name + ", " + this.owner;
      }

      public final boolean matches(TCalendar a_calendar) {
          // Compares name and owner only, not id or account. The receiver's name and owner must be
          // non-null, since equals is called on them.
          return this.name.equals(a_calendar.name) && this.owner.equals(a_calendar.owner);
      }
  }

  public static class TCalendarState {
  }
}
