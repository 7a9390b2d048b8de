/*
 * Declares one method that returns an ID URL as a String.
 */
package com.minonia.containers.builders;

public interface IdUrlBuilder {
	public String getIdUrl();
}
