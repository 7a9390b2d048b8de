package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.vallevel.sync.client.pim.api.PIMException;

/**
 * Raw contacts of the contact list's account (its raw contact URI): a slow sync enumerates every
 * raw contact that is not deleted, a fast sync those marked dirty or deleted.
 */
public class RawContactsIdEnumeration extends BAbstractNativeEnumeration {

	private static final String[] PROJECTION = { RawContacts._ID, RawContacts.DELETED, RawContacts.SYNC1,
			RawContacts.SYNC2, RawContacts.VERSION, RawContacts.SYNC3 };

	protected final BContactList contactList;

	public RawContactsIdEnumeration(Context context, BContactList contactList) throws PIMException {
		super(context);
		this.contactList = contactList;
	}

	@Override
	protected Object readItem(Cursor cursor) throws PIMException {
		return BContact.createFromCursor(context, contactList, cursor, fields);
	}

	@Override
	protected String[] getProjection() {
		return PROJECTION;
	}

	@Override
	protected Uri getEnumUri() throws PIMException {
		Uri uri = contactList.rawContactUri;
		return uri != null ? uri : RawContacts.CONTENT_URI;
	}

	@Override
	protected String getResumeSelection() {
		return RawContacts._ID;
	}

	@Override
	protected String getFastSyncSelection() {
		return RawContacts.DIRTY + "=1 OR " + RawContacts.DELETED + "=1";
	}

	@Override
	protected String getSlowSyncSelection() {
		return RawContacts.DELETED + "=0";
	}

	@Override
	protected int getColumnIndex(BAbstractNativeEnumeration.EnumColumn column) {
		return column.ordinal();
	}
}
