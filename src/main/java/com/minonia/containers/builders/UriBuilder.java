/*
 * Declares one method that returns a URI as a String.
 */
package com.minonia.containers.builders;

public interface UriBuilder {
	public String getUri();
}
