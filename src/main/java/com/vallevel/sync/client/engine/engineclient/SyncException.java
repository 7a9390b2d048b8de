/*
 * Exception that carries an integer error code, taken from the constants below, to BCoreException,
 * along with an optional module description and an optional item id.
 */
package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.service.BCoreException;

public class SyncException extends BCoreException {

    private static final long serialVersionUID = 1L;

	/**
	 * Error codes are plain ints passed as the first constructor argument; the constructors accept
	 * any value without checking it against this list.
	 */
	public static final int SECURITY_ERROR = 1;
	public static final int LOGIN_MISSING = 2;
	public static final int PWD_MISSING = 3;
	public static final int URL_MISSING = 4;
	public static final int DATABASE_OPEN_ERROR = 5;
	public static final int LIST_IDS_ERROR = 6;
	public static final int DATABASE_NOT_FOUND = 7;
	public static final int DATABASE_CLOSE_ERROR = 8;
	public static final int ITEM_INVALID = 9;
	public static final int ITEM_PARSING_ERROR = 10;
	public static final int ITEM_NOT_FOUND = 11;
	public static final int ITEM_ACCESS_ERROR = 12;
	public static final int ITEM_ALREADY_EXISTS = 13;
	public static final int ITEM_CREATION_ERROR = 14;
	public static final int SYNC_RESULTS_ERROR = 15;
	public static final int BAD_FORMAT = 20;
	public static final int NO_RESPONSE = 17;
    public static final int DATABASE_FULL_ERROR = 18;
    public static final int ITEM_INVALID_SIZE = 19;
    public static final int ITEM_LEAVE_FILTER = 21;
    public static final int CONNECTOR_NOT_FOUND = 22;
    public static final int CALENDAR_NOT_SELECTED = 23;
    public static final int CALENDAR_NOT_AVAILABLE = 24;
    public static final int MEDIA_STORAGE_ACCESS_ERROR = 25;
    public static final int RESUME_DATA_CORRUPTED = 26;

	/**
	 * Id of the item the error concerns. Only the three-argument constructor sets it, so getId
	 * returns null after either of the other constructors.
	 */
	private String _id;

	public SyncException(int error, String module_desc, String id) {
		super(error, module_desc);
		_id = id;
	}

	public SyncException(int error, String module_desc) {
		super(error, module_desc);
	}

	public SyncException(int error) {
		super(error);
	}
	
	public String getId() {
		return _id;
	}
}
