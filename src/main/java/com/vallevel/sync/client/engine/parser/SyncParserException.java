package com.vallevel.sync.client.engine.parser;

public class SyncParserException extends Exception {

	/**
	 * Serial Version UID 
	 */
	private static final long serialVersionUID = 1L;

	private int _exceptionType;

	/**
	 * Only the TBufferOverFlow constructor sets this; otherwise it stays 0.
	 */
	private int _intParameter;
	
	/** * Exception due to exceeding quota. */
	public static final int QUOTA_EXCEEDED = 1;

	/** * Unsupported item. */
	public static final int ITEM_NOT_SUPPORTED = 2;

	/** * ID not found. */
	public static final int ID_NOT_FOUND = 3;
	
	/** * Database not found. */
	public static final int DATA_BASE_NOT_FOUND = 4;

	/** * Authentication failed. */
	public static final int AUTHENTICATION_FAILED = 5;

	/** * Exception from a particular System. */
	public static final int SYSTEM = 6;

	/** * Exception occured because of the buffer overflow. */
	public static final int BUFFER_OVERFLOW = 7;
	
	public static final int BUFFER_NOT_INITIALIZED = 8;
	
	/** * Exception due to missing source location URI. */
	public static final int SOURCE_LOC_URI_MISSING = 9;

	/** * Exception due to missing source parent location URI. */
	public static final int SOURCE_PARENT_LOC_URI_MISSING = 10;

	/** 
	 * An exception that occurs when an unsupported encoding method is
	 * provided.
	 */
	public static final int ENCODING_MISSING = 11;
	
	/** An exception that occurs when the Meta Data provided has an invalid format.
	 */
	public static final int INVALID_FORMAT = 12;

	
	/** * Constructor. *  * @param exceptionType: Integer *            The reason for this exception. **/
	public SyncParserException(int exceptionType){
		// The message stays null with this constructor.
		this._exceptionType = exceptionType;
	}

	/**Constructor.*  *@param exceptionType - int *            The reason for this * exception. *@param message - String *            The message * describing the exception.*/
	public SyncParserException(int exceptionType, String message){
		super(message);
		this._exceptionType = exceptionType;
	}

	/** Constructor. *  *@param bufferOverFlow - TBufferOverFlow *            The over flow * exception object.*/ 
	public SyncParserException(TBufferOverFlow bufferOverFlow){
		super("Buffer overflow");
		this._exceptionType = BUFFER_OVERFLOW;
		// Holds how many bytes the buffer was short by; for example, required 120 and available
		// 100 gives 20.
		this._intParameter  = (bufferOverFlow.requiredSize - bufferOverFlow.availableSize);
	}

	/** * Get the exception type. *  * @return int The exception type. */
	public int getExceptionType() {
		return this._exceptionType;
	}

	/** * Get the integer parameter for the exception. *  * @return int *            An integer parameter for the exception. */
	public int getIntParameter() {
		return this._intParameter;
	}
}
