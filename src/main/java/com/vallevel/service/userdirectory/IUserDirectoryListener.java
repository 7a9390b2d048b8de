/*
 * Callback carrying a user directory outcome: URL, result code, message.
 */
package com.vallevel.service.userdirectory;

public interface IUserDirectoryListener {

	void                        onUserDirectoryResult(String userdirectoryUrl, int result, String message);
}
