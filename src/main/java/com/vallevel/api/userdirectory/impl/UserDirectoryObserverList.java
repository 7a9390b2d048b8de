/*
 * Delivers user directory events to registered observers, building on the shared observer-list
 * base class. For each observer of the expected interface, the event is passed on as a UserState
 * and the change map is passed on unchanged. Observers of any other type are logged as errors and
 * skipped.
 */
package com.vallevel.api.userdirectory.impl;

import android.util.Log;

import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.app.CoreConfig;

import java.util.Map;

/**
 * The Class UserDirectoryObserverList managed list of user observer.
 */
public class UserDirectoryObserverList extends AbstractObserverList {

    /** Define debug mode. */
    private static final boolean debug = DefaultUserDirectory.debug;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void notifyObserver(Object observer, Object event, Map<?, Object> dataChanged) {
        // Only the observer's type is checked. If the event is not a UserState, the cast throws
        // ClassCastException.
        if (observer instanceof UserDirectoryObserver) {
            ((UserDirectoryObserver)observer).onUserState((UserState)event, (Map)dataChanged);
        }
        else {
            Log.e(CoreConfig.logTag, "UserDirectoryObserverList - notify - The observer is not of the good class.");
        }
    }
}
