package com.vallevel.api.userdirectory;

import java.util.Map;

/**
 * Told the end of each user-directory operation, with its details.
 */
public interface UserDirectoryObserver {
    void onUserState(UserState state, Map<UserStateKey, Object> infos);
}
