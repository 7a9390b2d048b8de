package com.vallevel.tools.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.AccountToolsEx;
import com.vallevel.tools.account.ContactAccount;

import java.util.ArrayList;
import java.util.List;

public class CalendarTools {
  static final boolean debug = CoreConfig.DEBUG && false;
  public static int apiLevel = VersionTools.getSdkVersion();
  public static final String authority = apiLevel < 5 ? "calendar" : "com.android.calendar";

  //------------------------------------------------------------------------------------------------
  // internal states: -2 error, -1 undefined, 0 no writable calendar, 1 ok
  public static int checkCalendarState(final Context a_context, boolean a_accountMandatory, final ArrayList<CalendarTools$TCalendar> a_calendarsFound) {
    // Returns 4 on error, 1 when no writable calendar exists, 3 when a calendar is selected and 2
    // otherwise. The mapping from the internal states is done at the end.
    int _result = -1;
    Cursor _cursor = null;

    CalendarTools$TCalendar _prefs = CalendarTools$TCalendar.loadFromPrefs(a_context);

    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: from prefs= " + _prefs.toString());
    }

    // loadFromPrefs never returns null, so this branch always runs.
    if (_prefs != null) {
      if (a_accountMandatory) {
        // When both stored account fields are empty, this returns the external error code 4. It
        // skips the auto-selection below.
        if (TextUtils.isEmpty(_prefs.accountName)&&TextUtils.isEmpty(_prefs.accountType)) {
          return 4;
        }
        try {
          // The result is 1 only if the stored account still owns a calendar with owner-level
          // access. The -1 id does not narrow the query.
          _cursor = a_context.getContentResolver().query(CalendarTools$Calendars.getUri(), CalendarTools$Calendars.projection, CalendarTools$Calendars.buildAccountSelection(new SyncAccount(_prefs.accountName, _prefs.accountType), -1), null, null);
          if (_cursor != null) {
            if (_cursor.moveToFirst()) {
              if (debug) {
                Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: account found. OK.");
              }
              _result = 1;
            }
            else {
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
        // Without a mandatory account the stored calendar alone decides. If it is not confirmed,
        // -1 lets the fallback below run.
        _result = -1;
      }
      // Checks that the stored id still exists with the same name and owner. A mismatch leaves the
      // result unchanged: a found account keeps 1, and otherwise the fallback runs.
      if ((_result != -2)&&(_prefs.id != -1)) {
        try {
          _cursor = a_context.getContentResolver().query(CalendarTools$Calendars.getUri(), CalendarTools$Calendars.projection, "_id=?", new String[]{String.valueOf(_prefs.id)}, null);
          if (_cursor != null) {
            if (_cursor.moveToFirst()) {
              if (debug) {
                Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: calendar found");
              }
              // These indexes follow Calendars.projection: 1 is the owner account and 2 the
              // display name.
              String _name = _cursor.getString(2);
              String _owner = _cursor.getString(1);
              CalendarTools$TCalendar _newValues = new CalendarTools$TCalendar(_prefs.id, _name, _owner);
              if (debug) {
                Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: values " + _newValues.toString());
              }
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
              CalendarTools$TCalendar.saveToPrefs(a_context, null);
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

    // In the undefined state the first writable calendar in provider order is chosen. It carries
    // no account, so the stored account name and type become null.
    if (_result == -1) {
      // let's try to find a default calendar...
      ArrayList<CalendarTools$TCalendar> _calendarsFound = (a_calendarsFound != null) ? a_calendarsFound : new ArrayList<CalendarTools$TCalendar>();
      // The count is -2 when the provider returned no cursor, and that ends as the error state 4.
      int _nbOfCalendars = countWritableCalendars(a_context, _calendarsFound);
      _result = _nbOfCalendars;
      if (debug) {
        Log.d(CoreConfig.logTag, "CalendarTools - checkCalendarState: found calendars candidates "+_nbOfCalendars);
      }
      if (_nbOfCalendars > 0) {
        CalendarTools$TCalendar _calendarToUse = _calendarsFound.get(0);
        CalendarTools$TCalendar.saveToPrefs(a_context, _calendarToUse);
        Log.i(CoreConfig.logTag, "CalendarTools - checkCalendarState: new auto-selected calendar: "+_calendarToUse.toString());
        _result = 1;
      }
    }

    // The external codes are -2 → 4, 0 → 1, 1 → 3, and anything else → 2.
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
          _result = 2;
        }
      }
    }
    return _result;
  }
  //------------------------------------------------------------------------------------------------
  public static List<ContactAccount> listCalendarAccounts(final Context a_context) {
    // Starts from the system calendar accounts and adds local accounts that own a calendar with at
    // least owner access.
    List<ContactAccount> _accounts = AccountToolsEx.getCalendarAccountsFromSystem(a_context);
    Cursor _cursor = null;
    try {
      // This uses CalendarContract names directly, unlike the apiLevel-dependent columns
      // elsewhere.
      String _selection = CalendarContract.Calendars.ACCOUNT_TYPE+" =? AND "+CalendarTools$Calendars.accessLevelColumn+">=?";
      _cursor = a_context.getContentResolver().query(CalendarTools$Calendars.getUri(), new String[]{CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE},
                                                     _selection, new String[]{CalendarContract.ACCOUNT_TYPE_LOCAL, String.valueOf(CalendarTools$Calendars.minAccessLevel)}, null);
      // calendar accounts
      if (_cursor != null) {
        if (_cursor.moveToFirst()) {
          ContactAccount _contactAccount = null;
          do {
            _contactAccount = new ContactAccount(a_context, _cursor.getString(0), _cursor.getString(1), false);
            // Duplicates are detected with ContactAccount equality, so an account the system
            // already lists is not added twice.
            if (!_accounts.contains(_contactAccount)) {
              _accounts.add(_contactAccount);
            }
          } while (_cursor.moveToNext());
        }
      }
    }
    catch (Exception _ex) {
      // On failure the accounts gathered so far are still returned.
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
  private static int countWritableCalendars(final Context a_context, final ArrayList<CalendarTools$TCalendar> a_calendarList) {
    // Returns the number of owner-level calendars, or -2 when the provider gives no cursor. The
    // list is appended to and never cleared.
    int _result = 0;

    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - getNumberOfWritableCalendars");
    }
    Cursor _cursor = null;
    try {
      _cursor = a_context.getContentResolver().query(CalendarTools$Calendars.getUri(), CalendarTools$Calendars.projection, CalendarTools$Calendars.accessLevelColumn+">=?", new String[]{String.valueOf(CalendarTools$Calendars.minAccessLevel)}, null);
      if (_cursor != null) {
        // The count comes from the cursor, not the list, so a null list still gets the full count.
        // An exception after this line keeps the count; one before it leaves 0.
        _result = _cursor.getCount();
        if (a_calendarList != null) {
          // The cursor starts before the first row, so moveToNext visits every row.
          while (_cursor.moveToNext()) {
            String _name = _cursor.getString(2);
            if (debug) {
              Log.d(CoreConfig.logTag, "CalendarTools - getNumberOfWritableCalendars: found writable calendar "+_name);
            }
            a_calendarList.add(new CalendarTools$TCalendar(_cursor.getLong(0), _name, _cursor.getString(1)));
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
    // The result is -1 when no calendar id is stored.
    long _result = _prefsMgr.getLong("CalendarId", -1);
    if (debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - loadCalendarIdForSync: id="+_result);
    }
    return _result;
  }
  //------------------------------------------------------------------------------------------------
  public static ContactAccount loadCalendarAccountForSync(final Context a_context) {
    SharedPreferencesManager _prefsMgr = new SharedPreferencesManager(a_context, "syncmanagerprefsfile");
    // Missing values default to empty strings here, while TCalendar.loadFromPrefs defaults them to
    // null.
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
    // A null manager makes this a no-op.
    if (a_prefsManager != null) {
      Cursor _cursor = null;
      try {
        // Nothing is written when the id matches no calendar. The name and owner stored here are
        // what checkCalendarState later compares with matches().
        _cursor = a_context.getContentResolver().query(CalendarTools$Calendars.getUri(), CalendarTools$Calendars.projection, "_id=?", new String[]{String.valueOf(a_calendarId)}, null);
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
            // The account keys are left as they are.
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
    // A null manager makes this a no-op. The values are stored unchecked.
    if (a_prefsManager != null) {
      a_prefsManager.putString("CalendarAccountName", a_calendarAccountName);
      a_prefsManager.putString("CalendarAccountType", a_calendarAccountType);
      a_prefsManager.commit();
    }
  }
}
