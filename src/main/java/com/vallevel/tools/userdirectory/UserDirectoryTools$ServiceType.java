package com.vallevel.tools.userdirectory;

/**
 * Values for a service type; their order sets the ordinals.
 */
public enum UserDirectoryTools$ServiceType {
	CALL_LOG,
	REMOTE_HANDSET_MANAGEMENT,
	MMS,
	SMS,
	SNG,
	CALENDAR,
	ADDRESSBOOK,
	FILER
};
