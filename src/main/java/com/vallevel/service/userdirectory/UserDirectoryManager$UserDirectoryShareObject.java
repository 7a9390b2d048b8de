/*
 * Exposes a UserDirectoryManager to callers through the shared-object interface. Listener
 * subscriptions are forwarded to the manager's addListener and removeListener, keyed by a command
 * string. URL lookups read the manager's fields on each call, so a returned URL reflects what the
 * manager holds at that moment. Null listeners are never forwarded; they are only logged when
 * debug output is on.
 */
package com.vallevel.service.userdirectory;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

public class UserDirectoryManager$UserDirectoryShareObject extends ShareObject implements IUserShareObject {

	/**
	 * Owning manager, fixed at construction; every subscription and URL lookup is delegated to it.
	 */
	final UserDirectoryManager userDirectoryManager;

	public UserDirectoryManager$UserDirectoryShareObject(
			UserDirectoryManager userDirectoryManager, String userDataUri,
			Object caller) {
		super(userDataUri, caller);
		this.userDirectoryManager = userDirectoryManager;
	}

	@Override
	public final void subscribe(String command,
			IUserDirectoryListener userDirectoryListener) {
		// A null listener is dropped here, so the manager never receives null from this path.
		if (userDirectoryListener != null) {
			if (UserDirectoryManager.LOCAL_DEBUG) {
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - registerListener - register listener name='"
								+ userDirectoryListener.getClass().getName()
								+ "' on command=" + command);
			}

			userDirectoryManager
					.addListener(userDirectoryListener, command);
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - registerListener - Can not register because listener is null.");
			}
		}
	}

	@Override
	public final void unsubscribe(String command,
			IUserDirectoryListener userDirectoryListener) {
		// Same null guard as subscribe; the command given here is passed to removeListener
		// unchanged.
		if (userDirectoryListener != null) {
			if (UserDirectoryManager.LOCAL_DEBUG) {
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - unregisterListener - register listener name='"
								+ userDirectoryListener.getClass().getName()
								+ "' on command=" + command);
			}

			userDirectoryManager.removeListener(
					userDirectoryListener, command);
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - unregisterListener - Can not register because listener is null.");
			}
		}
	}

	@Override
	public final String getBaseUrl() {
		// Read live from the manager on each call, not cached in this object.
		return userDirectoryManager._serviceUrl;
	}
@Override
public final String getServiceUrl(IUserShareObject.TypeService typeService) {
		String url = null;

		// Switching on a null typeService throws NullPointerException, and a constant with no case
		// leaves url null. PROFILE and CREATE_PROFILE both map to the same profile URI.
		switch (typeService) {
	case LOCATION:
		url = userDirectoryManager._urlLocation;
		break;
	case MMS:
		url = userDirectoryManager._fullUrlMMS;
		break;
	case COMMAND:
		url = userDirectoryManager._urlCommand;
		break;
	case CALL:
		url = userDirectoryManager._fullUrlCallLog;
		break;
	case SMS:
		url = userDirectoryManager._fullUrlSMS;
		break;
	case ALBUM_ROOT:
		url = userDirectoryManager._fullUrlAlbumRoot;
		break;
	case PROFILE:
		url = userDirectoryManager._urlProfileUri;
		break;
	case DEVICE_PREVIOUS_ICON:
		url = userDirectoryManager._previousIconUrl;
		break;
	case ADDRESSBOOK_GROUPS:
		url = userDirectoryManager._fullUrlAddressBookGroups;
		break;
	case DEVICE_CURRENT_ICON:
		url = userDirectoryManager._currentIconUrl;
		break;
	case ACCOUNT:
		url = userDirectoryManager._urlAccount;
		break;
	case ADDRESSBOOK_CONTACTS:
		url = userDirectoryManager._fullUrlAddressBookContacts;
		break;
	case SYNC:
		url = userDirectoryManager._syncUrl;
		break;
	case ADDRESSBOOK_COMBINED_LIST:
		url = userDirectoryManager._fullUrlAddressBookCombinedList;
		break;
	case DEVICE_CURRENT_DEVICE_AGENT_URL:
		// This is the only case computed per call rather than read from a field. It builds the
		// agent URL from the manager's context, current device id and app id.
		url = UserDirectoryTools.getDeviceAgentUrl(userDirectoryManager._context, userDirectoryManager.getCurrentDeviceId(), userDirectoryManager._appId);
		break;
	case SUMMARY:
		url = userDirectoryManager._urlSummary;
		break;
	case CREATE_PROFILE:
		url = userDirectoryManager._urlProfileUri;
		break;
	case ADDRESSBOOK_AGG_CONTACTS:
		url = userDirectoryManager._fullUrlAddressBookAggContacts;
		break;
		}

		return url;
	}
	}
