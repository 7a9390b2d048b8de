/*
 * Subclass of DetailDescriptionItem holding one ContentPermission created per instance.
 */
package com.minonia.containers.detail;

import com.minonia.containers.ContentPermission;

public class MovieDetailDescriptionItem extends DetailDescriptionItem {

	private ContentPermission permission = new ContentPermission();	

}
