/*
 * Names three authentication states: NONE, SUCCESS and FAILED.
 */
package com.vallevel.service.userdirectory;

public enum UserDirectoryManager$AuthenticationState {
		NONE, SUCCESS, FAILED
	}
