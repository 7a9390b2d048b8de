package com.vallevel.tools.userdirectory;

/**
 * Values for a service status; their order sets the ordinals.
 */
public enum UserDirectoryTools$ServiceStatus {
	PRE_ACTIVATED,
	JUST_CREATED,
	ACTIVE,
	INACTIVE,
	FROZEN,
	TODELETE
};
