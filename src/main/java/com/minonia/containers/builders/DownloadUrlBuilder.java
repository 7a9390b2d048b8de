/*
 * Declares one method that returns a download URL as a String.
 */
package com.minonia.containers.builders;

public interface DownloadUrlBuilder {

	public String getDownloadUrl();

}
