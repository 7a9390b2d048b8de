package com.vallevel.tools.userdirectory;

/**
 * Values for a user status; their order sets the ordinals.
 */
public enum UserDirectoryTools$UserStatus {
	ACTIVE,
	TERMINATED
};
