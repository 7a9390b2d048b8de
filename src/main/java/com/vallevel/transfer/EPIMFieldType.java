package com.vallevel.transfer;

/**
 * Type of a contact field that could not be carried over: the vCard property and the attribute
 * that the target does not take.
 */
public enum EPIMFieldType {
	UNKNOWN_FIELD,
	TEL_UNKNOWN_ATTR,
	TEL_X_IPHONE,
	TEL_X_UNTYPED_VOICE,
	ADR_UNKNOWN_ATTR,
	ADR_X_CUSTOM,
	URL_UNKNOWN_ATTR,
	URL_X_CUSTOM,
	URL_X_UNTYPED,
	DATE_UNKNOWN_ATTR,
	DATE_ANNIVERSARY,
	RELATED_UNKNOWN_ATTR,
	RELATED_OTHER,
	X_SNAPI_UNKNOWN_ATTR,
	X_SNAPI_CUSTOM,
	X_SNAPI_TWITTER,
	X_SNAPI_FACEBOOK,
	X_SNAPI_FLICKR,
	X_SNAPI_LINKEDIN,
	X_SNAPI_MYSPACE,
	X_SNAPI_SINA_WEIBO
}
