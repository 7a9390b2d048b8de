package com.vallevel.api.contactsimport.impl;

import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.tools.account.ContactAccount;

import java.io.Serializable;

/**
 * This class defines one account installed on the device.
 */
public class DefaultAccount implements Account, Serializable {
  /**
   * Fixed so that serialized accounts stay readable across builds.
   */
  private static final long serialVersionUID = 257672005562437669L;
  /**
   * The account display name. (May be the same that the account name).
   */
  protected String _accountDisplayName = null;
  /**
   * The account internal name. (May be the same that the account display name).
   */
  protected String _accountName = null;
  /**
   * The account type.
   */
  protected String _accountType = null;
  /**
   * The authority: 1 for contacts, 2 for calendar.
   */
  protected int _authorities = 0;
  /**
   * Whether the account can be written to.
   */
  protected boolean _isReadWrite = false;
  /**
   * Whether the account is a SIM account.
   */
  protected boolean _isSim = false;
  /**
   * If the account is the default one.
   */
  protected boolean _isDefault = false;
  /**
   * Whether the account is a slave account.
   */
  protected boolean _isSlave = false;
  /**
   * Whether the SIM account is provided virtually.
   */
  protected boolean _ismSimVirtualProvider = true;

  /**
   * -1 marks a count that was never computed, as for the virtual SIM account.
   */
  protected long _contactCount = 0;

  /**
   * Construct a Account by using the ContactAccount object from the account tools.
   *
   * @param a_pContactAccount the source account; a null value leaves the defaults
   */
  public DefaultAccount(ContactAccount a_pContactAccount) {
    // A null source leaves every field at its declared default.
    if (a_pContactAccount == null)
      return;

    _accountName = a_pContactAccount.name;
    _accountType = a_pContactAccount.type;
    _accountDisplayName = (String) a_pContactAccount.displayLabel;

    // Defaults to contacts (1) when the authority matches neither contacts nor calendar.
    _authorities = 1;

    // The comparison ignores case. A null authority falls through to the default of 1.
    if (ContactsContract.AUTHORITY.equalsIgnoreCase(a_pContactAccount.authority)) {
      _authorities = 1;
    } else if (CalendarContract.AUTHORITY.equalsIgnoreCase(a_pContactAccount.authority)) {
      _authorities = 2;
    }

    // Stored inverted: the source keeps readOnly, this class keeps read-write.
    _isReadWrite = !a_pContactAccount.readOnly;
    _isSim = a_pContactAccount.isSim();
    _isDefault = a_pContactAccount.isDefault();
    _contactCount = a_pContactAccount.getContactCount();
    _isSlave = a_pContactAccount.isSlave();
    _ismSimVirtualProvider = a_pContactAccount.isSimVirtualProvider();
  }

  /**
   * Construct a Account by using all of its parameters. The contact count is set to -1.
   */
  public DefaultAccount(String a_szAccountDisplayName, String a_szAccountName, String a_szAccountType,
                        int a_nAuthorities, boolean a_bIsDefault, boolean a_bIsReadWrite,
                        boolean a_bIsSim, boolean a_bIsSlave, boolean ismSimVirtualProvider) {
    _accountDisplayName = a_szAccountDisplayName;
    _accountName = a_szAccountName;
    _accountType = a_szAccountType;
    _authorities = a_nAuthorities;
    _isReadWrite = a_bIsReadWrite;
    _isSim = a_bIsSim;
    _isDefault = a_bIsDefault;
    _isSlave = a_bIsSlave;
    // -1 means the count is unknown, unlike 0, which means a counted account with no contacts.
    _contactCount = -1;
    _ismSimVirtualProvider = ismSimVirtualProvider;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#getIsReadWrite()
   */
  @Override
  public boolean getIsReadWrite() {
    return _isReadWrite;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#getAuthorities()
   */
  @Override
  public int getAuthorities() {
    return _authorities;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#getAccountDisplayName()
   */
  @Override
  public String getAccountDisplayName() {
    return _accountDisplayName;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#getAccountName()
   */
  @Override
  public String getAccountName() {
    return _accountName;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#getAccountType()
   */
  @Override
  public String getAccountType() {
    return _accountType;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#isSim()
   */
  @Override
  public boolean isSim() {
    return _isSim;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#isDefault()
   */
  @Override
  public boolean isDefault() {
    return _isDefault;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#getContactCount()
   */
  @Override
  public long getContactCount() {
    return _contactCount;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#isSlave()
   */
  @Override
  public boolean isSlave() {
    return _isSlave;
  }

  /*
   * (non-Javadoc)
   * @see com.vallevel.api.contactsimport.Account#isSimVirtualProvider()
   */
  @Override
  public boolean isSimVirtualProvider() {
    return _ismSimVirtualProvider;
  }

}
