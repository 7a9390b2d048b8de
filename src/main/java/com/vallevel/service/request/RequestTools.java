/*
 * Static helpers that turn request operations into ContentResolver calls on the request table URI,
 * plus one delete on the file cache URI. Single-row writes and deletes address a request by
 * appending its operation id to the table URI, while getRequest and getRequestStatus query the
 * table URI with an "_operation_id=?" selection. newRequest and updateRequest both write _status
 * 1, suspendRequest moves rows in status 1 or 2 whose mode has bit 16 to status 3,
 * setRequestResponse stores the final status with the response, and clearHistory deletes rows in
 * status 0. An optional Bundle is flattened to bytes by putBundle, and TRequestData rebuilds it.
 * Most methods return 0, false, null or -1 on a null context, but suspendRequest and
 * deleteFileCache require a non-null one.
 */
package com.vallevel.service.request;

import static com.vallevel.app.CoreConfig.DEBUG;
import static com.vallevel.app.CoreConfig.logTag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

/**
 * RequestTools - static helpers to add, read, update and delete requests
 * through the request content provider.
 */
public class RequestTools {
    /**
     * Prefix put in front of every log message from this class.
     */
    private static final String TAG = "RequestTools - ";
    /**
     * Shares RequestManager's flag, which gates the per-call entry logs, while DEBUG gates the
     * summary logs.
     */
    private static final boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;

    /**
     * Destroy Request History
     */
    public static int clearHistory(Context _context, boolean notify) {
        if (DEBUG) Log.d(logTag, TAG + "clearHistory()");

        // A null context returns 0, the same value as a delete that matched nothing.
        if (_context == null) {
            Log.w(logTag, TAG + "clearHistory(): context null");
            return 0;
        }

        StringBuilder whereClause = new StringBuilder(128);
        // Only rows with status 0 are removed; rows in any other status stay.
        whereClause.append("_status=0");
        // The table URI is passed through RequestProvider.appendNotification with the caller's
        // notify flag before the delete.
        return _context.getContentResolver().delete(
                RequestProvider.appendNotification(RequestTables.RequestData.CONTENT_URI, notify), whereClause.toString(),
                null);
    }

    /**
     * Delete a request give a request id
     */
    public static int deleteRequest(Context _context, int operationId, boolean notify) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "deleteRequest() operation Id = " + operationId);

        int nbr_deleted = 0;

        if (_context == null) {
            Log.e(logTag, TAG + "deleteRequest() Context null");
        } else {
            // Ids of 0 or below skip the provider entirely and return 0.
            if (operationId > 0) {
                // The id becomes the last path segment, e.g. operation id 42 gives CONTENT_URI/42.
                Uri requestUri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
                nbr_deleted = _context.getContentResolver().delete(
                        RequestProvider.appendNotification(requestUri, notify), null, null);
            }
        }

        return nbr_deleted;
    }
    
    /**
     * Delete the requests matching a uri
     */
    public static int deleteRequest(Context _context, Uri requestUri) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "deleteRequest() uri = " + requestUri);

        int nbr_deleted = 0;

        if (_context == null) {
            Log.e(logTag, TAG + "deleteRequest() Context null");
        } else {
            // A null URI returns 0 without calling the provider.
            if (requestUri != null) {
                // No selection is given, so the delete covers whatever the URI addresses.
                nbr_deleted = _context.getContentResolver().delete(requestUri, null, null);
            }
        }

        return nbr_deleted;
    }

    /**
     * Delete all the requests
     */
    public static int deleteAllRequests(Context _context) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "deleteAllRequests()");

        // Passes the bare table URI with no selection, so no status filter applies, unlike
        // clearHistory.
        final int ret = deleteRequest(_context, RequestTables.RequestData.CONTENT_URI);

        if (DEBUG) Log.d(logTag, TAG + "deleteAllRequests() # of deleted requests = " + ret);

        return ret;
    }

    /**
     * Suspend a request whose status is 1 or 2 and whose mode has the flag 16
     */
    public static int suspendRequest(Context _context, int operationId, long uploadedSize) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "suspendRequest() operation Id = " + operationId);
        // The context is used without a null check.
        Uri requestUri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
        ContentValues values = new ContentValues(2);
        values.put("_status", 3);
        // An uploadedSize of 0 leaves any stored _uploaded_size unchanged.
        if (uploadedSize != 0) {
            values.put("_uploaded_size", uploadedSize);
        }
        StringBuilder whereClause = new StringBuilder(128);
        // Builds "(_status=1 OR _status=2) AND (_request_mode & 16=16)"; in SQLite & binds tighter
        // than =, so mode 18 (16+2) matches while mode 2 does not.
        whereClause.append("(_status=1")
                .append(" OR _status=2").append(") AND ")
                .append("(_request_mode & 16")
                .append("=16)");

        // Returns 0 when the row is missing, not in status 1 or 2, or lacks the mode bit.
        int numberUpdated = _context.getContentResolver().update(requestUri, values, whereClause.toString(), null);
        if (DEBUG)
            Log.d(logTag, TAG + "suspendRequest() operation Id = " + operationId + " numberUpdated = " + numberUpdated);

        return numberUpdated;
    }


    /**
     * Sets _status with no selection, whatever the current status is, and returns true when the
     * provider reports at least one updated row.
     */
    public static boolean updateRequestStatus(Context _context, int operationId, int status) {
        if (DEBUG) Log.d(logTag, TAG + "updateRequest() operation Id = " + operationId + " new status = " + status);
        if (_context == null) {
            Log.e(logTag, TAG + "updateRequestStatus() Context null");
            return false;
        }
        boolean status_changed = false;

        Uri requestUri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
        ContentValues values = new ContentValues(2);
        values.put("_status", status);
        int updated = _context.getContentResolver().update(requestUri, values, null, null);
        if (updated > 0) {
            status_changed = true;
        }
        return status_changed;
    }

    /**
     * Get Request from requestId
     */
    public static Cursor getRequest(Context _context, int operationId) {
        if (_context == null) {
            Log.e(logTag, TAG + "getRequest() Context null");
            return null;
        }
        // Delegates with the full default projection.
        return getRequest(_context, operationId, RequestTables.RequestData.PROJECTION);
    }


    /**
     * Get Request from requestId with selected projections
     */
    public static Cursor getRequest(Context _context, int operationId, String[] projections) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "getRequest() operation Id = " + operationId);
        if (_context == null) {
            Log.e(logTag, TAG + "getRequest() Context null");
            return null;
        }
        // The caller owns the returned cursor and must close it; it may be empty when no row has
        // this operation id.
        Cursor _c = _context.getContentResolver().query(RequestTables.RequestData.CONTENT_URI, projections,
                "_operation_id=?", new String[] { String.valueOf(operationId) },
                RequestTables.RequestData.DEFAULT_SORT_ORDER);
        return _c;
    }

    /**
     * Store the response of a request
     */
    public static boolean setRequestResponse(Context _context, int operationId, int finalStatus, String response,
            int errorType, int retried) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "setRequestResponse() operation Id = " + operationId);
        if (_context == null) {
            Log.e(logTag, TAG + "setRequestResponse() Context null");
            return false;
        }
        boolean has_update = false;
        // Addressed by the appended operation id, like updateRequestStatus.
        Uri _uri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
        ContentValues _params = new ContentValues(5);
        _params.put("_status", finalStatus);
        _params.put("_response_value", response);
        _params.put("_error_type", errorType);
        _params.put("_retried", retried);

        // True when any row was updated; false covers both a missing row and a null context.
        int _result = _context.getContentResolver().update(_uri, _params, null, null);
        if (_result != 0) {
            has_update = true;
        }
        return has_update;
    }

    /**
     * New Request
     */
    public static Uri newRequest(Context _context, String requestFactory, int operationId, int requestType, int requestMode,
            int retryPolicy, String stringParam1, String stringParam2, String stringParam3, String stringParam4,
            String stringParam5, int integerParam1, int integerParam2, int integerParam3, long longParam1,
            long longParam2, Bundle bundleParam) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "newRequest()");
        if (_context == null) {
            Log.e(logTag, TAG + "newRequest() Context null");
            return null;
        }

        // Every parameter column is written on each insert, so null strings are stored as nulls.
        ContentValues _params = new ContentValues(16);
        _params.put("_request_factory", requestFactory);
        _params.put("_operation_id", operationId);
        _params.put("_request_type", requestType);
        _params.put("_request_mode", requestMode);
        _params.put("_retry_policy", retryPolicy);
        _params.put("_string_param1", stringParam1);
        _params.put("_string_param2", stringParam2);
        _params.put("_string_param3", stringParam3);
        _params.put("_string_param4", stringParam4);
        _params.put("_string_param5", stringParam5);
        _params.put("_integer_param1", integerParam1);
        _params.put("_integer_param2", integerParam2);
        _params.put("_integer_param3", integerParam3);
        _params.put("_long_param1", longParam1);
        _params.put("_long_param2", longParam2);
        // Without a Bundle no _bundle_param value is written.
        if (bundleParam != null) {
            putBundle(bundleParam, _params);
        }
        // New requests start in status 1, one of the two states suspendRequest accepts.
        _params.put("_status", 1);
        
        // Returns the URI the provider gives for the inserted row.
        Uri newUri = _context.getContentResolver().insert(RequestTables.RequestData.CONTENT_URI, _params);
        return newUri;
    }

    /**
     * Update a request
     */
    public static int updateRequest(Context _context, String requestFactory, int operationId, int requestType,
            int requestMode, int retryPolicy, String stringParam1, String stringParam2, String stringParam3,
            String stringParam4, String stringParam5, int integerParam1, int integerParam2, int integerParam3,
            long longParam1, long longParam2, Bundle bundleParam) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "updateRequest()");
        if (_context == null) {
            Log.e(logTag, TAG + "updateRequest() Context null");
            return 0;
        }

        // Writes the same columns as newRequest; _response_value, _error_type and _retried are
        // left as stored.
        ContentValues _params = new ContentValues(16);
        _params.put("_request_factory", requestFactory);
        _params.put("_operation_id", operationId);
        _params.put("_request_type", requestType);
        _params.put("_request_mode", requestMode);
        _params.put("_retry_policy", retryPolicy);
        _params.put("_string_param1", stringParam1);
        _params.put("_string_param2", stringParam2);
        _params.put("_string_param3", stringParam3);
        _params.put("_string_param4", stringParam4);
        _params.put("_string_param5", stringParam5);
        _params.put("_integer_param1", integerParam1);
        _params.put("_integer_param2", integerParam2);
        _params.put("_integer_param3", integerParam3);
        _params.put("_long_param1", longParam1);
        _params.put("_long_param2", longParam2);
        // A null Bundle keeps the stored _bundle_param instead of clearing it.
        if (bundleParam != null) {
            putBundle(bundleParam, _params);
        }
        // Resets the status to 1, so a suspended or answered request goes back to the starting
        // state.
        _params.put("_status", 1);
        
        Uri requestUri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
        int updated = _context.getContentResolver().update(requestUri, _params, null, null);
        if (DEBUG) Log.d(logTag, TAG + "updateRequest(): updated " + updated + " row(s).");
        return updated;
    }

    public static void testRequests(final Context context) {
    }

    /**
     * Delete file cache
     */
    public static int deleteFileCache(Context context) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "deleteFileCache()");
        // No selection, so every row under the file cache URI is removed; the context must be
        // non-null.
        int nbdeleted = context.getContentResolver().delete(RequestTables.FileCache.CONTENT_URI, null, null);
        if (DEBUG) Log.d(logTag, TAG + "deleteFileCache() # of deleted items = " + nbdeleted);
        return nbdeleted;
    }

    /**
     * Writes the Bundle into a pooled Parcel and stores its marshalled bytes in _bundle_param;
     * TRequestData.getBundleparameter reverses this.
     */
    private static void putBundle(Bundle bundle, ContentValues values) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        values.put("_bundle_param", parcel.marshall());
        // Returns the Parcel to the pool once its bytes have been copied out by marshall.
        parcel.recycle();
    }

    public static int getRequestStatus(Context context, int operationId) {
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "getRequestStatus() operation Id = " + operationId);
        if (context == null) {
            Log.e(logTag, TAG + "getRequestStatus() Context null");
            return -1;
        }
        // -1 stands for no answer: null context, null cursor or no matching row.
        int ret = -1;
        Cursor _c = context.getContentResolver().query(RequestTables.RequestData.CONTENT_URI,
                new String[] { "request._status" },
                "_operation_id=?", new String[] { String.valueOf(operationId) }, null);
        if (_c != null) {
            if (_c.moveToFirst()) {
                // Reads only the first row when several share the operation id.
                ret = _c.getInt(0);
            }
            // The cursor is closed here, unlike getRequest, which hands it to the caller.
            _c.close();
        }
        if (LOCAL_DEBUG) Log.d(logTag, TAG + "getRequestStatus() ret " + ret);
        return ret;
    }

}
