package com.vallevel.api.remoteaccess;

/**
 * Available state for remoteaccess.
 * 
 */
public enum RemoteAccessState
{
    /**
     * End of the refresh contact activity from remote access mgmt.
     */
    REFRESH_CONTACT_ACTIVITY_END( 0 );

    /**
     * @param a_Value The state value.
     */
    RemoteAccessState( final int a_Value )
    {
    }
}
