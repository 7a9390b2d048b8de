/*
 * Holds one request row as public fields, filled from ContentValues keyed by the same column names
 * RequestTools writes, plus a database id passed in separately. Equality looks only at
 * OperationId, and hashCode returns 0 for every instance, which keeps it consistent with equals.
 * Accessors copy the string, int and long parameters into fresh arrays and rebuild the Bundle from
 * the Parcel bytes that RequestTools.putBundle stored. The class is Serializable and fixes its
 * serial version.
 */
package com.vallevel.service.request;

import static com.vallevel.app.CoreConfig.DEBUG;
import static com.vallevel.app.CoreConfig.logTag;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import java.io.Serializable;

/**
 * TRequestData - data of one request row
 */
public class TRequestData implements Serializable {
    private static final String TAG = "TRequestData - ";

    private static final long serialVersionUID = -8809845195986898885L;

	/**
	 * Two objects with different DatabaseId or parameters are equal when their OperationId
	 * matches.
	 */
	@Override
	public boolean equals(Object o){
	      return (o != null && o instanceof TRequestData &&
	    		  OperationId == ((TRequestData)o).OperationId);
	}
	/**
	 * A constant hash lets equal objects share a hash code, as the equals contract requires.
	 */
	@Override
	public int hashCode() {return 0;};
    
	/**
	 * Taken from the constructor's id argument, not from the ContentValues.
	 */
	public long DatabaseId;
	public String RequestFactory;
	public int OperationId;
    public int RequestType;
    public int RequestMode;
    public String StringParam1;
    public String StringParam2;
    public String StringParam3;
    public String StringParam4;
    public String StringParam5;
    public int IntegerParam1;
    public int IntegerParam2;
    public int IntegerParam3;
    public long LongParam1;
    public long LongParam2;
    /**
     * Marshalled Parcel bytes of a Bundle, or null when none was stored.
     */
    public byte BundleParam[];
    public int Status;
    public String ResponseValue;
    public int ErrorType;
    public int RetryPolicy;
    public int Retried;
    public int Created;

	/**
	 * Leaves every field at its default: 0 for numbers, null for references.
	 */
	public TRequestData() {}

    public TRequestData(long id, ContentValues values) {
    	DatabaseId = id;
    	RequestFactory = values.getAsString("_request_factory");
    	// These three columns are auto-unboxed, so a missing or unconvertible value throws
    	// NullPointerException; they must be present.
    	OperationId = values.getAsInteger("_operation_id");
    	RequestType = values.getAsInteger("_request_type");
    	RequestMode = values.getAsInteger("_request_mode");
    	StringParam1 = values.getAsString("_string_param1");
    	StringParam2 = values.getAsString("_string_param2");
    	StringParam3 = values.getAsString("_string_param3");
    	StringParam4 = values.getAsString("_string_param4");
    	StringParam5 = values.getAsString("_string_param5");

    	// Optional numeric columns are null-checked, so an absent value keeps the default 0.
    	Integer int_value = values.getAsInteger("_integer_param1");
    	if (int_value != null)
    		IntegerParam1 = int_value.intValue();
    	int_value = values.getAsInteger("_integer_param2");
    	if (int_value != null)
    		IntegerParam2 = int_value.intValue();
    	int_value = values.getAsInteger("_integer_param3");
    	if (int_value != null)
    		IntegerParam3 = int_value.intValue();
    	Long long_value = values.getAsLong("_long_param1");
    	if (long_value != null)
    		LongParam1 = long_value.longValue();
    	long_value = values.getAsLong("_long_param2");
    	if (long_value != null)
    		LongParam2 = long_value.longValue();

    	// Null when the row has no stored Bundle.
    	BundleParam = values.getAsByteArray("_bundle_param");

    	int_value = values.getAsInteger("_status");
    	if (int_value != null)
        	Status = int_value.intValue();
    	ResponseValue = values.getAsString("_response_value");
    	int_value = values.getAsInteger("_error_type");
    	if (int_value != null)
    		ErrorType = int_value.intValue();
    	int_value = values.getAsInteger("_retry_policy");
    	if (int_value != null)
    		RetryPolicy = int_value.intValue();
    	int_value = values.getAsInteger("_retried");
    	if (int_value != null)
    		Retried = int_value.intValue();
    	int_value = values.getAsInteger("_created");
    	if (int_value != null)
    		Created = int_value.intValue();
    }
    /**
     * Logs only when DEBUG is on; RequestFactory and BundleParam are left out.
     */
    public void dump() {
    	if (DEBUG) {
	    	Log.d(logTag, TAG + "======================= DUMP ========================");
	    	Log.d(logTag, TAG + "DUMP: DATABASE_ID    = " + DatabaseId);
	    	Log.d(logTag, TAG + "DUMP: OPERATION_ID   = " + OperationId);
	    	Log.d(logTag, TAG + "DUMP: REQUEST_TYPE   = " + RequestType);
	    	Log.d(logTag, TAG + "DUMP: REQUEST_MODE   = " + RequestMode);
	    	Log.d(logTag, TAG + "DUMP: STRING_PARAM1  = " + StringParam1);
	    	Log.d(logTag, TAG + "DUMP: STRING_PARAM2  = " + StringParam2);
	    	Log.d(logTag, TAG + "DUMP: STRING_PARAM3  = " + StringParam3);
	    	Log.d(logTag, TAG + "DUMP: STRING_PARAM4  = " + StringParam4);
	    	Log.d(logTag, TAG + "DUMP: STRING_PARAM5  = " + StringParam5);
	    	Log.d(logTag, TAG + "DUMP: INTEGER_PARAM1 = " + IntegerParam1);
	    	Log.d(logTag, TAG + "DUMP: INTEGER_PARAM2 = " + IntegerParam2);
	    	Log.d(logTag, TAG + "DUMP: INTEGER_PARAM3 = " + IntegerParam3);
	    	Log.d(logTag, TAG + "DUMP: LONG_PARAM1    = " + LongParam1);
	    	Log.d(logTag, TAG + "DUMP: LONG_PARAM2    = " + LongParam2);
	    	Log.d(logTag, TAG + "DUMP: STATUS         = " + Status);
	    	Log.d(logTag, TAG + "DUMP: RESPONSE_VALUE = " + ResponseValue);
	    	Log.d(logTag, TAG + "DUMP: ERROR_TYPE     = " + ErrorType);
	    	Log.d(logTag, TAG + "DUMP: RETRY_POLICY   = " + RetryPolicy);
	    	Log.d(logTag, TAG + "DUMP: RETRIED        = " + Retried);
	    	Log.d(logTag, TAG + "DUMP: CREATED        = " + Created);
	    	Log.d(logTag, TAG + "=====================================================");
    	}
    }

    public String [] getStringParameters() {
    	// A new array on each call in order 1 to 5; writing to it does not change the fields.
    	String params [] = {StringParam1, StringParam2, StringParam3, StringParam4, StringParam5};
    	return params;
    }

    public int [] getIntParameters() {
    	int params [] = {IntegerParam1, IntegerParam2, IntegerParam3};
    	return params;
    }

    public long [] getLongParameters() {
    	long params [] = {LongParam1, LongParam2};
    	return params;
    }

    /**
     * Returns null when no bytes are stored.
     */
    public Bundle getBundleparameter() {
    	Bundle bundle = null;
    	if (BundleParam != null) {
	        Parcel parcel = Parcel.obtain();
		    parcel.unmarshall(BundleParam, 0, BundleParam.length);
		    // unmarshall leaves the read position at the end of the data, so it is reset to 0
		    // before reading the Bundle.
		    parcel.setDataPosition(0);
		    // Reads with the Bundle class's own class loader.
		    bundle = parcel.readBundle(Bundle.class.getClassLoader());
		    parcel.recycle();
    	}
    	return bundle;
    }

}
