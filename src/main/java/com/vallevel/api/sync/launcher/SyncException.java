/*
 * Sync-specific exception whose getMessage supplies a fixed text chosen from the error id whenever
 * no explicit message is present. Ids 5 to 11 each map to their own text; any other id gets a
 * generic text that includes the id.
 */
package com.vallevel.api.sync.launcher;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.app.CoreConfig;

/**
 * Exception for Sync error.
 * 
 */
public class SyncException extends ApiException {

	private static final long serialVersionUID = 1L;

	private static final String TAG="SyncException - ";
	public static final int INVALID_DATABASE=5;
	public static final int INVALID_ACCOUNT=6;
	public static final int NOT_DECLARED_DATABASE=7;
	public static final int SERVICE_UNAVAILABLE=8;
    public static final int SYNC_CANNOT_START=9;
    public static final int INVALID_URL=10;
    public static final int INVALID_SCHEDULE_PARAMETER=11;
	
	public SyncException(int id){
		super(id);
		
	}
	
    /**
     * Returns error message.
     * 
     * @return the error message.
     */
    @Override
    public String getMessage() {
    	if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG+"getMessage");
    	// A non-empty message from the superclass always wins; the fixed text is used only when
    	// that message is null or empty.
    	if (TextUtils.isEmpty(super.getMessage())) {
	    	// _message is cached, so once it is filled, later calls return it without running the
	    	// switch again.
	    	if(TextUtils.isEmpty(_message)){
	    		// _id and _message are inherited from ApiException.
	    		switch (this._id) {
		    		case SyncException.INVALID_DATABASE:
		    			_message="The database you entered is null or does not exist";
		    			break;
		    		case SyncException.INVALID_ACCOUNT:
		    			_message="There is no account in database";
		    			break;
		    		case SyncException.NOT_DECLARED_DATABASE:
		    			_message="The database you entered is not declared in the servicefactory SDK file";
		    			break;
		    		case SyncException.SERVICE_UNAVAILABLE:
		    			_message="The service has not started yet. No action can be run for now.";
		    			break;
		    		case SyncException.SYNC_CANNOT_START:
		    			_message="The synchronization cannot start. None of the specified databases has been previously registered.";
		    			break;
		    		case SyncException.INVALID_URL:
		    			_message="The URL is invalid";
		    			break;
		    		case SyncException.INVALID_SCHEDULE_PARAMETER:
		    			_message="the Schedule parametr are invalid, check that setScheduling has been correctly called";
		    			break;
		    		default:
		    			// For example, id 3 falls through to here and yields the generic text
		    			// ending in "errorType = 3".
		    			_message="An unknown error occured! Please check error logs for more information - errorType = " + _id;
	    		}
	    	}
	    	return _message;
    	}
    	else {
    		return super.getMessage();
    	}
    }
}
