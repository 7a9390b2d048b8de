/*
 * Carries remote-access results from the device service to registered observers, and sends refresh
 * commands the other way. initialize creates the observer list, so it must run before observers
 * register or events arrive. refresh sends a command with three date boundaries through
 * DeviceServiceApi. Each incoming intent reaches onEventReceived and is handled on its own thread
 * by notifyIntent. notifyIntent rebuilds the shared contactActivities list, converts the integer
 * state and error code with RemoteAccessApiTools, and hands both to the observers through
 * notifyState. releaseResources marks the service observers as stopped and clears the observer
 * list.
 */
package com.vallevel.api.remotecontacts.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.BAbstractApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.remoteaccess.RemoteAccess;
import com.vallevel.api.remoteaccess.RemoteAccessException;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.remoteaccess.RemoteAccessContactActivity;
import com.vallevel.tools.DateTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DefaultRemoteAccess
        extends BAbstractApiInstance
        implements IReceiverEvent, RemoteAccess
{

    protected static final boolean debug;
    /**
     * Null until initialize runs, so registering an observer before that fails.
     */
    private RemoteAccessObserverList observers; //Observers

    static { debug = CoreConfig.DEBUG && false; }
    /**
     * Reused across events: each successful answer clears and refills this one list, and the same
     * object goes into the observers' metadata, so a held reference shows the next answer's
     * contents.
     */
    ArrayList<ContactActivityImpl> contactActivities = new ArrayList<ContactActivityImpl>();

    /**
     * A missing extra defaults to -1, which maps to a null state, so notifyState throws and the
     * event is only logged. Codes 0 and 5 take the data path; any other code notifies with the
     * error code alone. For example, code 20 with state 1 gives ERROR_COMMUNICATION under
     * REFRESH_CONTACT_ACTIVITY_END.
     */
    private synchronized void notifyIntent(Intent intent)
    {
        Map<RemoteAccessStateKey, Object> map = new HashMap<RemoteAccessStateKey, Object>();
        int o_i_errorcode = intent.getIntExtra("RemoteAccess_error_code", -1);
        int i_state = intent.getIntExtra("RemoteAccess_state", -1);

        // With code 0 or 5, observers are notified only when a non-empty list is present;
        // otherwise the event is just logged in debug builds.
        if (o_i_errorcode==0 || o_i_errorcode==5 ) {
            if ( intent.hasExtra("RemoteAccess_reponsevalue_list") ) {

                ArrayList<RemoteAccessContactActivity> list_from_answer = intent.getParcelableArrayListExtra("RemoteAccess_reponsevalue_list");

                if ( list_from_answer!=null && !list_from_answer.isEmpty() ) {
                    // Cleared only after a non-empty answer arrives, so an empty or absent list
                    // keeps the previous activities.
                    contactActivities.clear();
                    for ( RemoteAccessContactActivity contact_activity:list_from_answer ) {
                        // Each parcelled entry is copied into a ContactActivityImpl with its date,
                        // content range and icon URIs.
                        contactActivities.add(new ContactActivityImpl(
                                                                           contact_activity.date,
                                                                           contact_activity.contentRange,
                                                                           contact_activity.iconUris));
                    }

                    list_from_answer.clear();
                    if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - notifyIntent - onReceiveEvent  " );
                    map.put(RemoteAccessStateKey.RESPONSE_VALUE, contactActivities);
                    map.put(RemoteAccessStateKey.ERROR_CODE, RemoteAccessApiTools.toRemoteAccessRetCode(o_i_errorcode));
                    try {
                        notifyState(RemoteAccessApiTools.toRemoteAccessState(i_state), map);
                    }
                    catch ( RemoteAccessException e ) {
                        Log.e(CoreConfig.logTag, "DefaultRemoteAccess - onReceiveEvent", e);
                    }
                }
                else
                    if ( CoreConfig.DEBUG ) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - notifyIntent empty OUTPUT_PARAM_RESPONSE_VALUE_LIST");
            }
            else
                if ( CoreConfig.DEBUG ) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - notifyIntent no OUTPUT_PARAM_RESPONSE_VALUE_LIST");
        }
        else {
            // On this path the metadata holds only ERROR_CODE, with no RESPONSE_VALUE entry.
            map.put(RemoteAccessStateKey.ERROR_CODE, RemoteAccessApiTools.toRemoteAccessRetCode(o_i_errorcode));
            try {
                notifyState(RemoteAccessApiTools.toRemoteAccessState(i_state), map);
            }
            catch (RemoteAccessException localRemoteAccessException) {
                Log.e(CoreConfig.logTag, "DefaultRemoteAccess - onReceiveEvent", localRemoteAccessException);
            }
        }
    }
    @Override
    public final void initialize(Context ctx, int profileId) throws ApiException {
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - init");
        context = ctx;

        // A new list on each call, so calling initialize again drops the observers registered
        // before it.
        observers = new RemoteAccessObserverList();

    }

    @Override
    public final ApiInstanceKey getKey() {
        return ApiInstanceKey.REMOTE_ACCESS;
    }

    @Override
    public final void registerObserver(RemoteAccessObserver observer) throws RemoteAccessException {
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - registerObserver");
        // A null observer is rejected with code 3, the same code notifyState uses for a null
        // state.
        if (observer == null) {
            throw new RemoteAccessException(3);
        }
        observers.addObserver(observer);
    }

    @Override
    public final void unregisterObserver(RemoteAccessObserver observer) throws RemoteAccessException {
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - unregisterObserver");
        if (observer == null) {
            throw new RemoteAccessException(3);
        }
        // Removing from an empty list throws code 4 instead of being ignored.
        if (observers.isEmpty()) {
            throw new RemoteAccessException(4);
        }
        observers.removeObserver(observer);
    }

    private void notifyState(RemoteAccessState state, Map<RemoteAccessStateKey, Object> metadata) throws RemoteAccessException {
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - notifyState - State=" + state);
        // A null state comes from any integer other than 1, since toRemoteAccessState maps only
        // that value.
        if ((state == null))
        {
            Log.e(CoreConfig.logTag, "DefaultRemoteAccess - notifyState invalid parameter");
            throw new RemoteAccessException(3);
        }
        this.observers.notifyObservers(state, metadata);
    }

    @Override
    protected final void releaseResources()
    {
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - close");
        this.serviceObservers.started = false;
        // Null when initialize never ran, hence the check.
        if (this.observers != null) {
            this.observers.clear();
        }
    }

    @Override
    public final void onEventReceived(final Intent intent)
    {// Overridden from IReceiverEvent: the event is handled on a new thread
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - RemoteAccessReceiver - onReceiveEvent");
        // Processing runs on a separate thread, off the caller's thread. Observers are therefore
        // called on that thread. Events are handled one at a time against the shared list.
        new Thread(new Runnable() {
            public void run() {
                try {
                    notifyIntent(intent);
                }
                catch (Exception e)
                {
                    Log.e(CoreConfig.logTag, "DefaultRemoteAccess - onReceiveResult - notifyIntent Exception", e);
                }
            }
        }).start();
    }

    @Override
    public  void onServiceStarted() {
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - onServiceStarted");
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - onServiceStartedAndInitialized " );
        if (serviceObservers != null) {
            serviceObservers.notifyServiceStartedObservers();
        }
    }
    @Override
    public final void refresh() throws RemoteAccessException {
        if (debug) Log.d(CoreConfig.logTag, "DefaultRemoteAccess - refreshContactsActivity " );

        Intent localIntent = new Intent().putExtra("com.vallevel.service.command", "service.impl.RemoteAccessManager.command.refreshcontactactivity");
        Calendar localCalendar = Calendar.getInstance();
        // three period boundaries: 1, 8 and 31 days before today
        localCalendar.set(Calendar.DAY_OF_YEAR, localCalendar.get(Calendar.DAY_OF_YEAR) - 1);
        localIntent.putExtra(" INPUT_PARAM_DATE_PERIOD1", DateTools.formatIsoDateTime(localCalendar.getTimeInMillis()));

        localCalendar.set(Calendar.DAY_OF_YEAR, localCalendar.get(Calendar.DAY_OF_YEAR) - 7);
        localIntent.putExtra(" INPUT_PARAM_DATE_PERIOD2", DateTools.formatIsoDateTime(localCalendar.getTimeInMillis()));

        localCalendar.set(Calendar.DAY_OF_YEAR, localCalendar.get(Calendar.DAY_OF_YEAR) - 23);
        localIntent.putExtra(" INPUT_PARAM_DATE_PERIOD3", DateTools.formatIsoDateTime(localCalendar.getTimeInMillis()));
        DeviceServiceApi.sendCommand(this.context, "RemoteAccessManager", localIntent);
    }
}
