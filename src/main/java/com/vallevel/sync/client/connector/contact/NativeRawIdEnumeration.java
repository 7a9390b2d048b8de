package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.provider.ContactsContract.RawContacts;

import com.vallevel.sync.client.pim.api.PIMException;

/**
 * Raw contacts kept by the app's own sync adapter: the provider's dirty flag tells the changes, so a
 * fast sync only reads the dirty ones; deleted ones are reported through the DELETED column.
 */
public class NativeRawIdEnumeration extends RawContactsIdEnumeration {

	public NativeRawIdEnumeration(Context context, BContactList contactList) throws PIMException {
		super(context, contactList);
	}

	@Override
	protected String getFastSyncSelection() {
		return RawContacts.DIRTY + "=1";
	}
}
