package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Log;

/**
 * Log levels use the android.util.Log priority numbers: 2 verbose, 3 debug, 4 info, 6 error.
 */
class AndroidLog implements Log {
		
	private Configuration configuration;

	AndroidLog(Configuration configuration) {
		this.configuration = configuration;
	}
	
	/* (non-Javadoc)
	 * @see com.bridato.lcc.platform.Log#verbose(java.lang.String, java.lang.String)
	 */
	@Override
	public final int verbose(String tag, String message) {
		return printLog(android.util.Log.VERBOSE, tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.bridato.lcc.platform.Log#debug(java.lang.String, java.lang.String)
	 */
	@Override
	public final int debug(String tag, String message) {
		return printLog(android.util.Log.DEBUG, tag, message, null);
	}
	
	/* (non-Javadoc)
	 * @see com.bridato.lcc.platform.Log#error(java.lang.String, java.lang.String)
	 */
	@Override
	public final int error(String tag, String message) {
		return printLog(android.util.Log.ERROR, tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.bridato.lcc.platform.Log#errorWithThrowable(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public final int errorWithThrowable(String tag, String message, Throwable throwable) {
		return printLog(android.util.Log.ERROR, tag, message, throwable);
	}

	/**
	 * Tell whether this Log Service will print a message for the given
	 * priority.
	 * 
	 * @param priority - the priority to test if it wil be printed
	 * @return true if it will actually print the Log, false otherwise
	 */
	@Override
	public final boolean isLoggable(int priority) {
		// A non-numeric logLevel makes parseInt throw NumberFormatException from every logging
		// call.
		String level = configuration.getProperty("logLevel");
		
		// default is info when the property does not exist
		int defaultLevel = android.util.Log.INFO;

		//TODO is this a valid check for these levels?
		if (level != null) {
			defaultLevel = Integer.parseInt(level);
		}
		// Messages at or above the threshold print. With the default of 4, verbose and debug are
		// dropped and error prints.
		if (priority >= defaultLevel) {
			return true;
		} else {
			return false;
		}
	}
	
	private int printLog(int priority, String tag, String message, Throwable throwable) {
		if (isLoggable(priority)) {
			if (throwable != null) {
				message += "\n" + android.util.Log.getStackTraceString(throwable);
			}
			return android.util.Log.println(priority, tag, message);
		}
		// 0 is returned for a suppressed message. Otherwise the result is the value from
		// android.util.Log.println.
		return 0;
	}

}
