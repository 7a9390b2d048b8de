/*
 * Declares getters for thumbnail width, height, link and URL.
 */
package com.minonia.containers.builders;

public interface ThumbnailLinkBuilder {

	public int getThumbnailWidth();
	
	public int getThumbnailHeight();
	
	public String getThumbnailLink();
	
	public String getThumbnailUrl();
	
}
