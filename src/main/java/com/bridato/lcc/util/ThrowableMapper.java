package com.bridato.lcc.util;

import com.bridato.lcc.LCCException;
import com.bridato.rest.RESTException;

/**
 * Maps what a REST call threw to what the library reports: a RESTException becomes an
 * LCCException with the same status, headers and error object; anything else is passed on as is.
 */
public final class ThrowableMapper {

	private ThrowableMapper() {
	}

	public static Throwable map(Throwable t) {
		if (t instanceof RESTException) {
			RESTException e = (RESTException) t;
			return new LCCException(e.getStatusCode(), e.getHeaders(), e.getObject(), e.getMessage(), e);
		}
		return t;
	}
}
