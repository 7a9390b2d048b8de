/*
 * Serializable description of an account: display name, name and type, plus flags for default and
 * read-write. All values are fixed at construction and only read afterwards.
 */
package com.vallevel.api.sync.launcher;

import java.io.Serializable;

/**
 * equals and hashCode are not overridden, so two instances with equal values are distinct keys in
 * the LinkedHashMap counts built by DefaultSyncHistory.
 */
public class SyncAccount implements Serializable {
	
	private static final long serialVersionUID = 818473106036560046L;
	
	private String _accountDisplayName = null;
	private String _accountName = null;
	private String _accountType = null;
	private boolean _isDefault;
	private boolean _isReadWrite;
	
	/**
	 * Short form: the display name stays null and both flags stay false.
	 */
	public SyncAccount(String accountName, String accountType) {
		_accountName = accountName;
		_accountType = accountType;
	}
	
	/**
	 * Full form, used by DefaultSyncHistory when it builds per-source item counts.
	 */
	public SyncAccount(String accountDisplayName, String accountName, String accountType, boolean isDefault, boolean isReadWrite) {
		_accountDisplayName = accountDisplayName;
		_accountName = accountName;
		_accountType = accountType;
		_isDefault = isDefault;
		_isReadWrite = isReadWrite;
	}

	public String getAccountDisplayName() {
		return _accountDisplayName;
	}
	
	public String getAccountName() {
		return _accountName;
	}

	public String getAccountType() {
		return _accountType;
	}

	public boolean isDefault() {
		return _isDefault;
	}

	public boolean isReadWrite() {
		return _isReadWrite;
	}
}
