/*
 * Subclass of DetailDescriptionItem holding one private int counter that starts at 0.
 */
package com.minonia.containers.detail;

public class FolderDetailDescriptionItem extends DetailDescriptionItem {

	private int itemCount = 0;

}
