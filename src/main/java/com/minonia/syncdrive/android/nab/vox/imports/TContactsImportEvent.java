package com.minonia.syncdrive.android.nab.vox.imports;

/**
 * One event of a contacts import as the controller reports it.
 */
public class TContactsImportEvent {
	public final int type;
	public final String displayName;
	public final long position;
	public final long count;
	public final int errorCode;

	public TContactsImportEvent(int type, String displayName, long position, long count, int errorCode) {
		this.type = type;
		this.displayName = displayName;
		this.position = position;
		this.count = count;
		this.errorCode = errorCode;
	}
}
