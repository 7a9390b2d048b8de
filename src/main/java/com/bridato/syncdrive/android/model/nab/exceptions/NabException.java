/*
 * Checked Android exception that carries an integer error code and a message, and optionally an
 * OperationResult or an account name. Each constructor fills a different subset of fields, and any
 * field it skips keeps its default: errorCode 0, and errorMessage, operationResult and accountName
 * null. The message passed to super is also stored in errorMessage, but the setters change only
 * these fields, so getMessage keeps the value given at construction.
 */
package com.bridato.syncdrive.android.model.nab.exceptions;

import android.util.AndroidException;

import com.minonia.syncdrive.android.nab.api.OperationResult;

public class NabException extends AndroidException {

    private static final long serialVersionUID = 1L;

    /**
     * The codes run from 100 to 106, but no constructor checks that a code passed in is one of
     * them.
     */
    public static final int AUTHENTICATION_FAILED = 100;
    public static final int NOT_INITIALIZED = 101;
    public static final int NOT_SUPPORTED = 102;
    public static final int MANDATORY_UPDATE = 103;
    public static final int PERMISSION_NOT_GRANTED = 104;
    public static final int FILE_NOT_FOUND = 105;
    public static final int OPERATION_FAILED = 106;

    private int errorCode;
    private String errorMessage;
    private OperationResult operationResult = null;
    private String accountName = null;

    /**
     * Only the code is set, so getErrorMessage and getMessage both return null.
     */
    public NabException(int paramErrorCode) {
        errorCode = paramErrorCode;
    }
    
    public NabException(String paramErrorMessage) {
        super(paramErrorMessage);
        errorMessage = paramErrorMessage;
    }

    /**
     * Only the cause is kept: errorCode stays 0 and errorMessage stays null, while getMessage
     * comes from the cause through the Exception(Throwable) constructor.
     */
    public NabException(Exception paramException) {
        super(paramException);
    }

    public NabException(String paramErrorMessage, int paramErrorCode) {
        super(paramErrorMessage);
        errorCode = paramErrorCode;
        errorMessage = paramErrorMessage;
    }

    public NabException(String errorMessage, int paramErrorCode, String accountName) {
        super(errorMessage);
        errorCode = paramErrorCode;
        this.errorMessage = errorMessage;
	this.accountName = accountName;
    }
    
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Changes only the value that getErrorMessage returns; the message held by the superclass
     * stays the same.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getAccountName() {
	return accountName;
    }

    /**
     * This is the only constructor that sets operationResult; all the other paths leave it null.
     */
    public NabException(String paramErrorMessage, int paramErrorCode, OperationResult paramOperationResult) {
        super(paramErrorMessage);
        errorCode = paramErrorCode;
        errorMessage = paramErrorMessage;
        operationResult = paramOperationResult;
    }
  
}
