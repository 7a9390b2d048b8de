package com.vallevel.api.contactsimport.impl;

import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an internal tool class that has useful methods for internal CYS API management.
 */
public class ContactsImportApiTools
{
	private static final boolean debugEnabled = ContactsImportTool.debugEnabled;

	/**
	 * Convert an import return code into a CYS API return code.
	 * @param a_nCysRetCode import return code
	 * @return RetCode, or null for an unknown code
	 */
	public static ContactsImportRetCode getRetCode(int a_nCysRetCode)
	{
		// Stays null for any code not listed below, so callers must handle a null result.
		ContactsImportRetCode retCode = null;

		switch(a_nCysRetCode)
		{
			// The codes -5, -4 and -1 all count as success.
			case -5:
			case -4:
			case -1:
				retCode = ContactsImportRetCode.OK;
				break;

			// The codes -3 and -2 both map to KO; they are kept as separate cases although the
			// result is the same.
			case -3:
				retCode = ContactsImportRetCode.KO;
				break;

			case -2:
				retCode = ContactsImportRetCode.KO;
				break;
		}

		return retCode;
	}

	/**
	 * Convert CYS code into CYS API ContactsImportState
	 * @param a_nState : CYS state
	 * @return ContactsImportState, or null for an unknown state
	 */
	public static ContactsImportState getContactsImportState(int a_nState)
	{
		// Only logs when this package's debug switch is on.
		if (debugEnabled) Log.d(CoreConfig.logTag, "ContactsImportApiTools - getContactsImportState of " + a_nState);
		// Stays null for any state other than 0, 1 or 2.
		ContactsImportState contactsImportState = null;

		switch (a_nState)
		{
			// The numbers follow the import order: 0 starts, 1 sends items, 2 ends.
			case 0:
				contactsImportState = ContactsImportState.START_IMPORT;
				break;

			case 2:
				contactsImportState = ContactsImportState.END_IMPORT;
				break;

			case 1:
				contactsImportState = ContactsImportState.SENDING_ITEMS;
				break;
		}

		return contactsImportState;
	}

	/**
	 * Convert a list of AccountsTools ContactAccount to CYS API Account
	 * @param a_accounts the ContactAccount list
	 * @return the account list, or null if the given list is null or empty
	 */
	public static List<Account> toAccountList(List<ContactAccount> a_accounts)
	{

		// Stays null, rather than becoming an empty list, when the input is null or empty. Callers
		// must check for null.
		List<Account> accountList = null;
		if (a_accounts != null && a_accounts.size() > 0)
		{
			// Sized to the input because exactly one Account is added per ContactAccount, in the
			// same order.
			accountList = new ArrayList<Account>(a_accounts.size());
			for(int i = 0; i < a_accounts.size(); i++) {
				// Each account is copied into a new DefaultAccount, so changes to the result do
				// not write back to the input objects.
				accountList.add(new DefaultAccount(a_accounts.get(i)));
			}
			// The dump string is only built when debug is on, so the concatenation costs nothing
			// otherwise.
			if (debugEnabled)
			{
				String t_copnfig = "";
				for(int i = 0; i < accountList.size(); i++)
				{

					t_copnfig += " getAccounts getAccountName " + accountList.get(i).getAccountName() + " getAccountType() " + accountList.get(i).getAccountType() + " getIsReadWrite() "
							+ accountList.get(i).getIsReadWrite() + " isSim() " + accountList.get(i).isSim()+" countContact " + accountList.get(i).getContactCount();
				}

				Log.d(CoreConfig.logTag, "ContactsImportApiTools - " + t_copnfig);
			}
		}
		else
		{
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "ContactsImportApiTools - getAccounts empty parameter list");
		}
		return accountList;
	}

	/**
	 * Convert a list of CYS API Account to AccountsTools ContactAccount list.
	 * @param a_accounts the Account list
	 * @return the ContactAccount list, or null if the given list is null or empty
	 */
	public static List<ContactAccount> toContactAccounts(List<Account> a_accounts)
	{
		if (debugEnabled) Log.d(CoreConfig.logTag, "ContactsImportApiTools - getAccounts ");
		// Stays null, rather than becoming an empty list, when the input is null or empty.
		List<ContactAccount> accountList = null;
		if (a_accounts != null && a_accounts.size() > 0)
		{
			// Produces one ContactAccount per Account, in the same order.
			accountList = new ArrayList<ContactAccount>(a_accounts.size());
			for(int i = 0; i < a_accounts.size(); i++) {
				// Only name, type, SIM, virtual-provider and read flag are copied. Display label,
				// authority, default, slave and contact count keep the ContactAccount defaults.
				ContactAccount contactAccount = new ContactAccount();
				contactAccount.setName(a_accounts.get(i).getAccountName());
				contactAccount.setType(a_accounts.get(i).getAccountType());
				contactAccount.setSim(a_accounts.get(i).isSim());
				contactAccount.mSimVirtualProvider=a_accounts.get(i).isSimVirtualProvider();
				contactAccount.readOnly = !a_accounts.get(i).getIsReadWrite();
				accountList.add(contactAccount);
			}
			if (debugEnabled)
			{
				for(int i = 0; i < accountList.size(); i++)
				{
					Log.d(CoreConfig.logTag, "ContactsImportApiTools - getAccounts getAccountName " + accountList.get(i).getName() + " getAccountType() " + accountList.get(i).getType() + " getIsReadWrite() "
							+ accountList.get(i).readOnly + " isSim() " + accountList.get(i).isSim());
				}
			}
		}
		else
		{
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "ContactsImportApiTools - getAccounts empty parameter list");
		}
		return accountList;
	}

	/**
	 * Convert a CYS API Account to an AccountsTools ContactAccount object.
	 * @param a_account the Account
	 * @return the ContactAccount, or null if the given account is null
	 */
	public static ContactAccount toContactAccount(Account a_account)
	{
		if (debugEnabled) Log.d(CoreConfig.logTag, "ContactsImportApiTools - getContactAccount ");
		// Stays null when the given account is null.
		ContactAccount contactAccount = null;

		if (a_account != null)
		{
			// Copies the same subset of fields as toContactAccounts, so the two conversions stay
			// consistent.
			contactAccount = new ContactAccount();
			contactAccount.setName(a_account.getAccountName());
			contactAccount.setType(a_account.getAccountType());
			contactAccount.setSim(a_account.isSim());
			contactAccount.mSimVirtualProvider=a_account.isSimVirtualProvider();
			contactAccount.readOnly = !a_account.getIsReadWrite();
		}

		return contactAccount;
	}
}
