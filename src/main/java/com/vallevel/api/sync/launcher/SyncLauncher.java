package com.vallevel.api.sync.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * This interface provides synchronization service. This interface holds all
 * methods for managing synchronization, as:
 * <ul>
 * <li> - synchronization configuration,</li>
 * <li> - synchronization start/suspend/resume,</li>
 * <li> - synchronization observation,</li>
 * <li> - synchronization history.</li>
 * </ul>
 * The synchronization configuration can be used globally (for synchronization all databases), 
 * or be used locally, database per database.
 */
public interface SyncLauncher {

/////////////////////////////
// interface
/////////////////////////////

	/**
	 * Register sync callback.
	 * 
	 * @param observer Specific callback to register.
	 */	
	void registerSyncObserver(SyncObserver observer) throws SyncException;

	/**
	 * Unregister sync callback.
	 * 
	 * @param observer Specific callback to unregister.
	 */	
	void unregisterSyncObserver(SyncObserver observer) throws SyncException;
	
	/**
	 * Specify parameters for the synchronization engine to operate (proxy, timeouts...)
	 * Only the SyncConfigKey which are given here will be taken into account.
	 * Note that for some parameters, if omitted, a default value will be set. See
	 * here-after for details.
	 * 
	 * If this method is called, all the given configuration must apply to
	 * ALL the registered databases. 
	 * 
	 * Any parameter to be configured for a specific database should be specified
	 * only during call to <code>registerDatabase(SyncDatabase database, Map<SyncDatabaseConfigKey, Object> config)</code>
	 * 
	 * @param parameters a key/value map pairs: the different settings are described
	 * in SyncConfigKey
	 * @see {@link SyncConfigKey}
	 * @see {@link SyncLauncher#registerDatabase(SyncDatabase, Map)}
	 * @see {@link SyncLauncher#getSyncParameters()}
	 */
	void setSyncParameters(Map<SyncConfigKey, Object> parameters) throws SyncException;
	
	/**
	 * Retreives current synchronization parameters: these are the one
	 * previously set by <code>setSyncparameters(Map<SyncConfigKey, Object> parameters)</code>
	 * 
	 * @return current synchronization parameters
	 * @see {@link SyncConfigKey}	
	 * @see {@link SyncLauncher#setSyncParameters(Map)}
	 */
	Map<SyncConfigKey, Object> getSyncParameters() throws SyncException;

	
	/**
	 * Configure per database some specific parameters. Note that some parameters, 
	 * if omitted, will take the default value (See {@link SyncDatabaseConfigKey} for details).
	 * 
	 * <b>Notes:</b><br/>
	 * <ul>
	 * <li>Only SyncDatabaseConfigKey given in the parameters will be used to configure
	 * the specific database (the other will take default value or value previously
	 * set globally by SyncConfigKey). </li>
	 * <li>If a SyncDatabaseConfigKey is specified for a database, but being
	 * not available for a given database, it will throw a SyncException</li>
	 * </ul>
	 * 
	 * @param database database on which we want to configure the parameters
	 * @param config a Map giving key/value pairs to configure the database
	 * @throws SyncException an exception is thrown if a <code>database</code>
	 * is <code>null</code> or if not previously registered by 
	 * <code>registerDatabase(...)</code>
	 * @see {@link SyncLauncher#registerDatabase(SyncDatabase, Map)}
	 * @see {@link SyncDatabaseConfigKey}
	 * @see {@link SyncConfigKey}
	 */
	void registerDatabase(SyncDatabase database, Map<SyncDatabaseConfigKey, Object> config) throws SyncException;
	
	
	/**
	 * Get the current configuration for a given database
	 * 
	 * @param database the database for which we want to retrieve 
	 * the configuration parameter
	 * 
	 * @return Map containing the configuration parameters set for the
	 * given database (if no database configuration exists return null)
	 * @throws SyncException an exception is thrown if a <code>database</code>
	 * is <code>null</code> or if not previously registered by 
	 * <code>registerDatabase(...)</code>
	 * 
	 * @see {@link SyncLauncher#registerDatabase(SyncDatabase, Map)}
	 * @see {@link SyncDatabaseConfigKey}
	 */
	Map<SyncDatabaseConfigKey, Object> getDataBaseConfiguration(SyncDatabase database) throws SyncException;
	
	
	
	/**
	 * Unregister some specific parameters to tune the synchronization
	 * of the given database.
	 * 
	 * @param database database on which the configuration should be removed
	 * @throws SyncException if database is neither previously declared in the
	 * Factory SDK file, nor previously registered - by <code>registerDatabase(...)</code>
	 * - in the SyncLauncher instance
	 * @see {@link SyncDatabase}
	 * @see {@link SyncLauncher#registerDatabase(SyncDatabase, Map)}
	 */
	void unregisterDatabase(SyncDatabase database) throws SyncException;

	/**
	 * Recommended for {@link SyncProfile}.ONLINE only (and if the 
	 * {@link SyncProfile} has NOT been previously set to {@link SyncProfile}.ONLINE,
	 * after having been set to {@link SyncProfile}.SIM cards)</br>
	 * Sets all the account to use for each kind of supported contact database
	 *
	 * @param accounts an {@link ArrayList} of {@link SyncAccount} 
	 * @throws SyncException an exception is thrown if the account is not a valid account for
	 * a given database
	 * @see {@link SyncDatabase}
	 * @see {@link SyncAccount}
	 *  @see {@link SyncProfile}
	 */
	void setContactSyncAccounts(ArrayList<SyncAccount> accounts) throws SyncException;
	
	
	/** 
	 * Get sync account used for each kind of contact database (e.g.: FRIENDS GROUPS)
	 *
	 * @return a list of account to be used for SyncDatabase contact (e.g. FRIENDS
	 * , MEMBERSHIPS, GROUPS)
	 */
	List<SyncAccount> getContactSyncAccounts();
	
	
	/**
	 * Set the network profile to use for Synchronization. Recommended usages for
	 * each {@link SyncProfile}:
	 * <ul>
	 * <li>ONLINE: set the account (configured by the user on its phone) to use per
	 *  Contact database. This account has to be set once, unless: 
	 * <ul>
	 * <li>user undo its settings,</li>
	 * <li>user changed the settings.</li>
	 * <li>user inserts the SIM card for the first time after having done a call to
	 *  {@link SyncProfile}.SIM. In this case, one more call must be done to retreive
	 *  the accounts used for each contact database (this call can be done anytime, 
	 *  except during a Synchronization. If {@link SyncProfile}.ONLINE is forced during
	 *  an ongoing Synchronization, the Synchronization will be aborted.</li>
	 * </ul>
	 * </li>
	 * <li>SIM: remove any specified account</li>
	 * </ul>
	 *  
	 * Initialization strategy for new Profile: Must be confirmed by destination server.
	 * 
	 * @param profile SIM or ONLINE
	 * @param database the database on which we want to set the profile
	 * @param mode list or append. If mode is LIST, backend will only return
	 * non ambiguous UID. Otherwise, it may return duplicate UID to ease the synchronization.
	 * @throws SyncException NullPointerException if parameter <code>profile</code> is null
	 * 
	 * @see {@link SyncProfile}
	 */
	void setSyncProfile(SyncProfile profile, SyncDatabase database, SyncMode mode) throws SyncException;

	/**
	 * Start a synchronization process on the given <code>databases</code>.
	 * 
	 * @param profile {@link SyncProfile}
	 * @param databases array of {@link SyncDatabase} to synchronize.		
	 * @param type type of synchronization to perform. 
	 * 
	 * @see {@link SyncType}
	 * @see {@link SyncDatabase}
	 * @see {@link SyncProfile}
	 */
	void startSync(SyncProfile profile, SyncDatabase[] databases, SyncType type) throws SyncException;
	
	/**
	 * Call <code>startSync(profile, databases, SyncType.ALL)</code>: full synchronization.
	 * 
	 * @deprecated this call will be obsolete in future versions.
	 * 
	 * @param profile {@link SyncProfile}
	 * @param databases array of {@link SyncDatabase} to synchronize.		
	 * 
	 * @see {@link SyncType}
	 * @see {@link SyncDatabase}
	 * @see {@link SyncProfile}
	 */
	@Deprecated
	void startSync(SyncProfile profile, SyncDatabase[] databases) throws SyncException;

	/**
	 * Perform a slow sync for all declared database (either declared in your SDKFactory file,
	 * either added by {@link SyncLauncher#registerDatabase(SyncDatabase, Map)}).<br/>
	 * 
	 * Compared to {@link SyncLauncher#startSync(SyncProfile, SyncDatabase[], SyncType)}
	 * the Slow Sync forces a comparison between the device and the backend, resulting
	 * in a complete synchronization (ALL).<br/>
	 * 
	 * @see {@link SyncLauncher#startSync(SyncProfile, SyncDatabase[])}
	 */
	void forceSlowSync() throws SyncException;
	
	
	/**
	 * Perform a slow sync for the declared database(s).<br/>
	 * 
	 * Compared to {@link SyncLauncher#startSync(SyncProfile, SyncDatabase[], SyncType)}
	 * the Slow Sync forces a comparison between the device and the backend, resulting
	 * in a complete synchronization (ALL).<br/>
	 * 
	 * @param databases array of {@link SyncDatabase} to synchronize.		
	 * @see {@link SyncLauncher#startSync(SyncProfile, SyncDatabase[], SyncType)}
	 */
	void forceSlowSync(SyncDatabase[] databases) throws SyncException;
	/**
	 * Stop the current ongoing synchronization. 
	 * It can be resumed once the network is back.
	 * @param force try to resume a synchronization
	 *  
	 * @see {@link SyncLauncher#resumeLastSync()}
	 */
	void stopSync(boolean force) throws SyncException;
	
	/**
	 * Resume last synchronization session, if any, which was cancelled on the last tentative
	 * Do nothing if there is an ongoing synchronization.
	 *  
	 * @return <code>boolean</code> true if previously paused Sync has been resumed
	 * @see {@link SyncObserver}
	 */
	boolean resumeLastSync() throws SyncException;
	
	

	
	/**
	 * Configure synchronization scheduler. Each start of the Sync
	 * system process will be performed with the scheduler. 
	 * 
	 * If not enough parameters once one of the supported TriggerMode
	 * is set, a call is made to @see {@link SyncLauncher#resetScheduling()}
	 * 
	 *  <b>NB:</b>
	 *  List of TriggerMode supported:
	 * <ul>
	 * <li>1. TIMER_REPEAT</li>
	 * <li>2. DATE_AND_TIMER_REPEAT</li>
	 * <li>3. EXCHANGED_DATA</li>
	 * <li>4. EXCHANGED_DATA_AND_TIMER_REPEAT</li>
	 * </ul>
	 * 
	 * Here under are some examples to be set:
	 * <ul>
	 * <li>set with trigger <code>TriggerMode.TIMER_REPEAT</code>, and timer repeat set at 2h</li> 
	 * will trigger Sync system process every 2 hours.<br/>
	 * </li>
	 * <li>set with trigger <code>TriggerMode.EXCHANGED_DATA_AND_TIMER_REPEAT</code>, 
	 * and timer repeat set at 2h+3<br/> will trigger Sync system process:
	 * <li>on first start up of the service, during boot time, then every 5hours:</li>
	 * <ul>
	 * <li>either after a period of 5hours, if the user don't start a synchronization,</li>
	 * <li>or each 5hours if the user do a synchronization.</li>
	 * </ul>
	 * </li></ul>
	 * @param syncScheduling parameters for scheduling.
	 * 	@see {@link SyncSchedulingKey}
	 * 	@see {@link SyncLauncher#resetScheduling()}
	 */
	void setScheduling(Map<SyncSchedulingKey, Object> syncScheduling) throws SyncException;
	
	
	/**
	 * Get scheduling. If no scheduling is configured, 
	 * then return an empty {@link Map}.
	 * 
	 * @see {@link SyncSchedulingKey}
	 * @see {@link SyncLauncher#setScheduling(Map)}
	 */
	Map<SyncSchedulingKey, Object> getScheduling() throws SyncException;
	
	/**
	 * Remove scheduling parameters.
	 */
	void resetScheduling() throws SyncException;


	/**
	 * Get information of current SDK version.
	 *
	 * @return the string format of the SDK Version
	 * 
	 */
	String getSDKVersion();
	
	/**
	 * Tells if a synchronization is currently running or not.
	 * 
	 * @return <code>true</code> if sync is running else <code>false</code>.
	 */
	boolean isSyncing();	
	
	/**
	 * Retreive the number of item with pending operations for each requested database
	 * @param databases a list of {@link SyncDatabase} to retrieve the number of changes
	 * (add, delete, update)
	 *
	 */
	void getPendingCount(SyncDatabase[] databases) throws SyncException;


	/**
	 * Get synchronization history.
	 * 
	 * @return {@link SyncHistoryList} containing all the synchronizations recorded
	 * (from the last one to the one stored the longest ago).</br>
	 * If there are no {@link SyncHistory} currently stored, return null.
	 */
	SyncHistoryList getHistory();

	/**
	 * Reset synchronization history.
	 */
	void resetHistory();
	
	/**
	 * Set HTTP cookies. 
	 * 
	 * @param cookies cookies to use in HTTP communication
	 */
	void setHttpCookies(Map<String, String> cookies);

	/**
	 * If required, you can use this method to get rid of previous user HTTP cookies
	 */
	void resetHttpCookies();
	
	/**
	 * Set HTTP headers to use for each requests. 
	 * 
	 * @param headers headers to use in HTTP communication
	 */
	void setHttpHeaders(Map<String, String> headers);

	/**
	 * If required, you can use this method to get rid of previous provided headers
	 */
	void resetHttpHeaders();
	
	
	/**
	 * Listen to states and error on underlying Services. 
	 * 
	 * @param serviceObserver the Observer for the Service specific states
	 * @see {@link ServiceObserver}
	 */
	void registerServiceObserver(ServiceObserver serviceObserver) throws SyncException;
	
	/**
	 * Stop listening to service specific notifications.
	 * 
	 * @param serviceObserver the Observer for the Service specific states
	 * @see {@link ServiceObserver}
	 */
	void unregisterServiceObserver(ServiceObserver serviceObserver) throws SyncException;
	
	
	/**
	 * Used to empty the NativeSync User credentials (username/password) if 
	 * {@link SyncLauncher#setAuthentication(String, String)}.
	 * 
	 * <b>Use only if:</b><br/>
	 * 
	 * {@link SyncLauncher#setAuthentication(String, String)} has been called before.
	 * 
	 * <b>Notes: </b> The optional authentication must match the one established with backend.
	 * 
	 * @see {@link SyncLauncher#setAuthentication(String, String)}
	 */
	public void resetSyncAuthentication() throws SyncException;
	
	
	/**
	 * Set the credentials (username/password) to use for the synchronization.
	 *
	 * @param username the username to use to sync the phone
	 * @param password the password to use to sync the phone
	 * 
	 * @see {@link SyncLauncher#resetSyncAuthentication()}
	 */
	void setAuthentication(String username, String password) throws SyncException;
	
	/**
	 * Set custom information for device (manufacturer, model, OEM, firmware version and software version).
	 * @param deviceInfo the new device information
	 * @see {@link DeviceInfo}
	 */
	void setDeviceInformation(DeviceInfo deviceInfo) throws SyncException;
	
	/** Removes from the client all Sync information stored about data of the 
	 * Sync clients. This would be equivalent of restoring the client to the 
	 * factory settings (dropping all databases and recreating them)
	 * 
	 * However, this will NOT remove Sync authentication parameter, 
	 * selected SyncProfiles, pending items to upload nor any other Sync system setting.
	 *
	 */
	void resetSyncData() throws SyncException;
    
    /**
     * allows the application to specify backup/restore XML file path
     * @param path the file path of the XML file.
     * @throws SyncException if the path is invalid
     */
    void setAccountFilePath(String path) throws SyncException;
    
    /**
     * allows the activation/deactivation of the debug logs for Sync functions (registrations, sync
     * actions...)
     * @param enable true fo enable logs, false to disable
     */
    void enableLogs(boolean enable);
}
