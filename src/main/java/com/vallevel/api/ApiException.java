/*
 * Defines an exception that carries an integer error type along with an optional message, and
 * getMessage works out readable text for it.
 */
package com.vallevel.api;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Exception raised by the API, carrying an error type.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID            = 2L;
    /**
     * Error types are read back through getErrorType. The two Throwable-based constructors leave
     * the type at 0.
     */
    public static final int INVALID_INSTANCE              = 1;
    public static final int MISSING_PERMISSION            = 2;
    public static final int INVALID_PARAMETER             = 3;
    public static final int NO_REGISTERED_OBSERVER        = 4;
   
    private static final String TAG = "ApiException - ";

    protected int _id;
    protected String _message;

    public ApiException(int errorType, String message) {
        super(message);
        this._id = errorType;
        this._message = message;
    }

    public ApiException(int errorType) {
        super();
        this._id = errorType;
    }

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public int getErrorType() {
        return _id;
    }

    @Override
    public String getMessage() {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "getMessage");
        }
        String message = "An unknown error occured! Please check error logs for more information - errorType = "
            + _id;

       // Message priority runs: the superclass message, then _message, then fixed text for a known
       // type, then a generic text naming the type. Example: new ApiException(INVALID_PARAMETER)
       // returns "One or more parameters are invalid". A non-null Throwable passed to the
       // constructor gives the superclass its text, so that text wins. The chosen fallback is
       // stored in _message and reused on later calls.
       if (TextUtils.isEmpty(super.getMessage())) {
            if (TextUtils.isEmpty(_message)) {
                switch (_id) {
                    case INVALID_INSTANCE:
                        _message = "The instance are invalid or not previsously created";
                        break;
                    case INVALID_PARAMETER:
                        _message = "One or more parameters are invalid";
                        break;
                    case MISSING_PERMISSION:
                        _message = "The permission is missing:";
                        break;
                    case NO_REGISTERED_OBSERVER:
                        _message = "There is no registered observer";
                        break;
                    default:
                        _message = message;
                }
            }
            message = _message;
        } else {
            message = super.getMessage();
        }
       return message;
    }

}
