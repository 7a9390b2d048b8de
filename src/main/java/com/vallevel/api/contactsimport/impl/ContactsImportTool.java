package com.vallevel.api.contactsimport.impl;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportController;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the Contacts Import API tool class.
 */
public class ContactsImportTool {
  protected static final boolean debugEnabled = CoreConfig.DEBUG && false;
  /**
   * application context
   */
  private Context context;
  /**
   * Id of the xml resource containing the account filter
   */
  private int accountResId = -1;
  /**
   * if the device supports the sim
   */
  private boolean simSupported = false;
  /**
   * contacts import shared prefs
   */
  private SharedPreferencesManager preferences = null;


  /**
   * Constructor.
   *
   * @param a_context application context
   * @param contactAccountConfigResId Resource ID
   */
  public ContactsImportTool(Context a_context, int contactAccountConfigResId) {
    context = a_context;
    accountResId = contactAccountConfigResId;
    // SIM support is assumed unless telephony reports no phone type.
    simSupported = true;
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      // A missing TelephonyManager or PHONE_TYPE_NONE means the device has no radio, so no virtual
      // SIM account will be offered.
      if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        if (CoreConfig.DEBUG) {
          Log.d(CoreConfig.logTag,
              "ContactsImportTool - init: the phone does not support sim card.");
        }
        simSupported = false;
      }
    } catch (Exception e) {
      Log.e(CoreConfig.logTag, "ContactsImportTool - init: exception ", e);
    }

    // This preference file holds the account filter path written by setAccountFilePath.
    preferences = new SharedPreferencesManager(context, "contactsimportprefsfile");
  }


  /**
   * Get list of contact accounts.
   *
   * @param a_nAccountType : contact account type. 0 returns every address book account. Any other
   *                     value is a combination of flags: 1 for SIM accounts, 4 for writable
   *                     accounts and 2 for accounts that are not slaves.
   * @param a_bIncludeContactCount : true to have the contact count for each account. Related to
   *                               Account.getContactCount().
   * @return accounts information as a List of Account. This is a synchronized API. It can return
   * null.
   */
  public final List<Account> getAccounts(int a_nAccountType, boolean a_bIncludeContactCount) {
    if (CoreConfig.DEBUG)
      Log.d(CoreConfig.logTag, "ContactsImportTool - getAccounts a_Type " + a_nAccountType
          + " a_bIncludedContactsCount " + a_bIncludeContactCount);

    // -1 means no account config resource was given; the method then returns null.
    if (accountResId != -1) {

      ContactAccountParserConfig mAccountParserConfig = new ContactAccountParserConfig();
      // The stored file path is passed along with the resource; an unset preference passes an
      // empty string.
      mAccountParserConfig.loadAndParse(context, accountResId, preferences.getString("prefaccountfilepath", ""));

      List<ContactAccount> mAccounts =
          AccountTools.getContactsAccounts(context,
                                           "accountstoolsprefsfile",
                                           false, a_nAccountType != 1,
                                           mAccountParserConfig.getContactAccountComponents(),
                                           mAccountParserConfig.getMode());
      if (mAccounts != null && mAccounts.size() > 0) {
        // Counting contacts has a cost, so it is only done when requested. The counts are written
        // into the ContactAccount objects before they are copied.
        if (a_bIncludeContactCount) {

          ContactsImportController controller = new ContactsImportController(context);
          controller.setContactsCount(mAccounts);
        }

        List<Account> accounts = new ArrayList<Account>();

        // 0: every address book account
        if (a_nAccountType == 0) {
          // toAccountList never returns null here, because mAccounts was checked to be non-empty.
          accounts = ContactsImportApiTools.toAccountList(mAccounts);

          boolean simFound = false;
          for (int i = 0; i < mAccounts.size(); i++) {
            ContactAccount oneAccount = mAccounts.get(i);
            if (oneAccount != null) {
              if (oneAccount.isSim()) {
                simFound = true;
              }
            }
          }
          // When the device supports SIM but no SIM account was found, a placeholder SIM account
          // is appended. Its authority is 1, it is read-write, and its contact count is -1.
          if (!simFound && simSupported) {
            if (debugEnabled)
              Log.d(CoreConfig.logTag,
                  "ContactsImportTool - getAccounts add SIM account virtually");
            accounts.add(new DefaultAccount("SIM", "SIM", "SIM", 1, false, true, true, false, true));
          }
        } else {

          boolean simFound = false;
          for (int i = 0; i < mAccounts.size(); i++) {
            ContactAccount oneAccount = mAccounts.get(i);
            if (oneAccount != null) {

              // flags: 1 = SIM, 4 = writable, 2 = not a slave
              if ((a_nAccountType & 1) > 0 && oneAccount.isSim()) {
                simFound = true;
                accounts.add(new DefaultAccount(mAccounts.get(i)));
              } else if ((a_nAccountType & 4) > 0 && !oneAccount.readOnly) {
                accounts.add(new DefaultAccount(mAccounts.get(i)));
              } else if ((a_nAccountType & 2) > 0 && !mAccounts.get(i).isSlave()) {
                accounts.add(new DefaultAccount(mAccounts.get(i)));
              }
            }
          }

          // The placeholder SIM account is only added when the SIM flag was requested.
          if (!simFound && (a_nAccountType & 1) > 0 && simSupported) {
            if (debugEnabled)
              Log.d(CoreConfig.logTag,
                  "ContactsImportTool - getAccounts add SIM account virtually");
            accounts.add(new DefaultAccount("SIM", "SIM", "SIM", 1, false, true, true, false, true));
          }

          if (debugEnabled) {
            String t_copnfig = "";
            for (int i = 0; i < accounts.size(); i++) {

              t_copnfig +=
                  " getAccounts getAccountName " + accounts.get(i).getAccountName()
                      + " getAccountType() " + accounts.get(i).getAccountType() +
                      " getIsReadWrite() " + accounts.get(i).getIsReadWrite() + " isSim() "
                      + accounts.get(i).isSim();
            }

            Log.d(CoreConfig.logTag, "ContactsImportTool - " + t_copnfig);
          }
        }

        // This may be an empty list when no account matches the flags. Null is returned only when
        // there is no config or no account was found.
        return accounts;
      } else {
        if (CoreConfig.DEBUG)
          Log.d(CoreConfig.logTag, "ContactsImportTool - getAccounts getContactAccounts empty list!");

      }
    } else {
      Log.w(CoreConfig.logTag, "ContactsImportTool - getAccounts _accountResId not defined");
    }

    return null;
  }

  /**
   * Stores the account filter file path that is used when the account configuration is loaded.
   *
   * @param a_szAccountFilePath new account config file path
   */
  public final void setAccountFilePath(String a_szAccountFilePath) {
    if (debugEnabled)
      Log.d(CoreConfig.logTag,
          "ContactsImportTool - setAccountFilePath accountFilePath " + a_szAccountFilePath);
    preferences.putString("prefaccountfilepath",
        a_szAccountFilePath);
    // Committed right away, so the next getAccounts call reads the new path.
    preferences.commit();
  }

}
