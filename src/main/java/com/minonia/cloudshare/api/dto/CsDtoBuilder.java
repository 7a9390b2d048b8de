/*
 * Holds only static constants, all created once when the class loads. They are a null string, an
 * empty string, an empty link, and default-constructed member, resource and summary-group
 * instances.
 */
package com.minonia.cloudshare.api.dto;

import com.minonia.cloudshare.containers.ShareMemberDescriptionItem;
import com.minonia.cloudshare.containers.ShareResourceDescriptionItem;

public class CsDtoBuilder {
	public static final String nullValue = null;

	private static final String emptyString = new String();
	private static final Link emptyLink = new Link();

	private static final ShareMemberDescriptionItem memberPrototype = new ShareMemberDescriptionItem();
	private static final ShareResourceDescriptionItem resourcePrototype = new ShareResourceDescriptionItem();
	private static final ResourceSummaryGroup summaryGroupPrototype = new ResourceSummaryGroup();
}
