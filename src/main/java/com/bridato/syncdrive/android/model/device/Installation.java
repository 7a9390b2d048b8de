/*
 * Holds one static installation identifier, which starts as null.
 */
package com.bridato.syncdrive.android.model.device;

public class Installation {
	private static String installationId = null;
}
