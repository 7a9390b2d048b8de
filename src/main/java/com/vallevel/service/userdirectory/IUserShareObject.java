/*
 * Contract for an object that exposes a base URL, resolves a URL for each kind of service, and
 * lets listeners subscribe or unsubscribe per base URL.
 */
package com.vallevel.service.userdirectory;

public interface IUserShareObject {

	public String                   getBaseUrl();
	public String                   getServiceUrl(TypeService typeService);
	
	public void                     subscribe(String baseUrl, IUserDirectoryListener listener);
	public void                     unsubscribe(String baseUrl, IUserDirectoryListener listener);

	/**
	 * Kinds of service whose URL getServiceUrl can be asked for.
	 */
	public enum TypeService {
		
	    SYNC,
	    PROFILE,
	    CREATE_PROFILE,
	    LOCATION,
	    SUMMARY,
	    COMMAND,
	    SMS,
	    CALL,
	    MMS,
	    DEVICE_CURRENT_ICON,
	    DEVICE_PREVIOUS_ICON,
		DEVICE_CURRENT_DEVICE_AGENT_URL,
		ALBUM_ROOT,
		ADDRESSBOOK_CONTACTS,
		ADDRESSBOOK_AGG_CONTACTS,
		ADDRESSBOOK_COMBINED_LIST,
		ADDRESSBOOK_GROUPS,
		ACCOUNT
	}
}
