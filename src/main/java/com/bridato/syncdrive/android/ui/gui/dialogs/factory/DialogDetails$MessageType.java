package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

/**
 * getIcon covers all five values, but getTitle supports only the first three when no title is
 * given.
 */
public enum DialogDetails$MessageType {

	ERROR, WARNING, INFORMATION, SUCCESS, APPLICATION_MESSAGE
}
