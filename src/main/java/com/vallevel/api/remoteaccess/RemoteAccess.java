package com.vallevel.api.remoteaccess;

/**
 * This is the remoteAccess API.
 * 
 * 
 */
public interface RemoteAccess
{
    /**
     * Registers a new RemoteAccessObserver to be notified about changes inside the remote access.
     * 
     * @param a_Observer The RemoteAccessObserver to register.
     * @throws RemoteAccessException
     */
    public void registerObserver( RemoteAccessObserver a_Observer )
        throws RemoteAccessException;

    /**
     * Unregisters the given RemoteAccessObserver.
     * 
     * @param a_Observer The RemoteAccessObserver to remove from the list.
     * @throws RemoteAccessException in case of error.
     */
    public void unregisterObserver( RemoteAccessObserver a_Observer )
        throws RemoteAccessException;

    /**
     * Refresh the current remoteAccess mgmt data.
     * 
     * @throws RemoteAccessException
     */
    void refresh()
        throws RemoteAccessException;
}
