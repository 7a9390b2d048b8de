package com.minonia.p2p.containers;

/**
 * A contact as the peers exchange it in the contacts list: id, display name, phone numbers and
 * e-mail addresses.
 */
public class Contact {
	private final String id;
	private final String displayName;
	private final String[] phoneNumbers;
	private final String[] emails;

	public Contact(String id, String displayName, String[] phoneNumbers, String[] emails) {
		this.id = id;
		this.displayName = displayName;
		this.phoneNumbers = phoneNumbers != null ? phoneNumbers : new String[0];
		this.emails = emails != null ? emails : new String[0];
	}

	public final String getId() {
		return id;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String[] getPhoneNumbers() {
		return phoneNumbers;
	}

	public final String[] getEmails() {
		return emails;
	}
}
