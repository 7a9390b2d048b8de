package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.vallevel.transfer.IContactVcard;

/**
 * Contacts exported raw contact by raw contact (not merged into aggregated contacts); the vCard
 * engine given decides the row level, the export and import run as for aggregated contacts.
 */
public class RawContactsExtractor extends AggregatedContactsExtractor {

	public RawContactsExtractor(final Context context, final IContactVcard contactVcard) {
		super(context, contactVcard);
	}
}
