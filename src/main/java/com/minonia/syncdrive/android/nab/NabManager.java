/*
 * Coordinates authentication and connection to the NAB service and runs NAB work on a small thread
 * pool. Callers queue WsgRunnable tasks through execute; an AuthenticationTask resets the auth
 * flags, fetches a context token, builds the login parameters and calls doAuth, which connects a
 * NabProxy, logs in and blocks until LoginObserver reports the result. Authentication state
 * (authenticated, authAttempted, authToken, nabUrl, pushToken) is shared between pool threads and
 * the observer callbacks that set it. Sync and remote access helpers exist only when a service
 * factory was injected.
 */
package com.minonia.syncdrive.android.nab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.auth.AuthenticationManager;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabExternalBattery;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.auth.AuthModelException;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
@Singleton
public class NabManager
{
    static final String logTag = NabManager.class.getSimpleName();
    final Log log;
    private final Context context;

    /**
     * Set once doAuth finishes a login attempt, whatever its outcome; cleared by resetAuth.
     */
    private boolean authAttempted;
    /**
     * Written by LoginObserver on the thread that delivers the login result and read by the thread
     * waiting in doAuth; true only after a result code of 0.
     */
    boolean authenticated;
    /**
     * When set and a login succeeds, doAuth sends pushToken to the service; after a failed login
     * it stays set only while pushToken is non-empty.
     */
    private boolean gcmPending;
    String pushToken = null;
    
    AuthenticationManager authenticationManager;
    private final NabServiceFactory serviceFactory;
    String nabUrl = null;
    /**
     * Overwritten from the context token at the start of each AuthenticationTask and again from
     * the login parameters in doAuth.
     */
    String authToken = null;
    INabParameter nabParameter;

    /**
     * One-shot listeners: notifyAuthListeners calls each and then clears the list, so a listener
     * must re-register for every attempt.
     */
    private List<NabManager.AuthListener> authListeners;

    NabSyncManager syncManager;
    NabRemoteAccess remoteAccess;
    private ThreadPoolExecutor executor;
    private NabResultLauncher resultLauncher;

    @Inject
    public NabManager(Context context, Log log, NabServiceFactory factory, AuthenticationManager authenticationManager,
                      NabExternalBattery nabExternalBattery, INabParameter nabParameter){
        this.context = context;
        this.log = log;
        this.serviceFactory = factory;
        authListeners = new ArrayList<NabManager.AuthListener>();
        this.authenticationManager = authenticationManager;
        this.nabParameter = nabParameter;
        // One core thread, up to three threads, idle extras stop after 5 s, and a queue of 20.
        // Extra threads start only once the queue is full, so with three running and twenty
        // waiting, the 24th task is rejected.
        executor = new ThreadPoolExecutor(1, 3, 5, TimeUnit.SECONDS, 
                new ArrayBlockingQueue<Runnable>(20));
        resultLauncher = new NabResultLauncher();
        // Without a service factory no proxy can be made, so syncManager and remoteAccess stay
        // null; AuthenticationTask then does nothing and getRemoteAccess returns null.
        if(this.serviceFactory !=null){
            syncManager = new NabSyncManager(this.context, this.log, this, nabExternalBattery, nabParameter);
            remoteAccess = new NabRemoteAccess(this.context, this.log, this);
        }
    }

    /**
     * Hands the task to the pool; if it cannot be queued, the task does not run and the handler,
     * when given, receives a NabException through the result launcher.
     */
    public final void execute(NabManager.WsgRunnable task, NabResultHandler handler) {
        log.debug(logTag, "execute Runnable");
        try{
            executor.execute(task);
        }catch(RejectedExecutionException e){
            // Builds a dash-separated list of the action ordinals still queued, for the log;
            // queued actions with ordinals 2, 5 and 2 give "2-5-2". Queue entries that are not
            // WsgRunnable are skipped.
            boolean first = true;
            BlockingQueue<Runnable> queue = executor.getQueue();
            StringBuilder sb = new StringBuilder();
            for(Runnable r : queue){
                NabManager.WsgRunnable wsgr = r instanceof NabManager.WsgRunnable ? (NabManager.WsgRunnable)r : null;
                if(wsgr != null){
                    if(first){
                        first = false;
                    }else{
                        sb.append('-');
                    }
                    sb.append(wsgr.getAction().ordinal());
                }
            }

            log.debugException(logTag, "execute, "+authenticated+", "+authAttempted+", "+sb.toString(), e);
            if(handler!=null){
                resultLauncher.postFailure(handler, new NabException(e));
            }
        }catch(Exception ex){
            log.debugException(logTag, "execute, "+authenticated+", "+authAttempted, ex);
            if(handler!=null){
                resultLauncher.postFailure(handler, new NabException(ex));
            }
        }
    }

    public final NabResultLauncher getResultLauncher() {
        return resultLauncher;
    }

    /**
     * Returns null when no service factory was injected; each call makes a new proxy that starts
     * unconnected.
     */
    public final NabProxy createProxy() {
        NabProxy proxy = null;
        if (serviceFactory != null)
        {
            proxy = new NabProxy(context, log, serviceFactory.getService());
        }
        return proxy;
    }

    public final void addAuthListener(final NabManager.AuthListener listener){
        // Adding the same listener twice is ignored, as judged by equals.
        if(!authListeners.contains(listener)){
            authListeners.add(listener);
        }
    }
    
    public final void removeAuthListener(final NabManager.AuthListener listener){
        authListeners.remove(listener);
    }

    public final NabRemoteAccess getRemoteAccess(){
        return remoteAccess;
    }
    public final boolean isAuthAttempted(){
        return authAttempted;
    }
    public final boolean isAuthenticated(){
        return authenticated;
    }
    
    /**
     * Blocking login run on pool threads. Returns at once if already authenticated or no proxy can
     * be made; otherwise connects, logs in, waits, records the token and URL from auth, handles a
     * pending push token, refreshes sync state and disconnects. A connect failure throws from
     * connectService before any of this state changes.
     */
    void doAuth(final Map<String, Object> auth, final boolean bRefreshActivity) throws NabException {
        log.debug(logTag, "doAuth : bRefreshActivity " + bRefreshActivity);

        if(authenticated){
            log.debug(logTag, "doAuth already authenticated");
            return;
        }

        final NabProxy proxy = createProxy();
        if (proxy == null)
        {
            log.debug(logTag, "doAuth, no service nab");
            return;
        }
        connectService(proxy);

        final NabManager.LoginObserver observer = new NabManager.LoginObserver(this);
        proxy.getService().login(auth, observer);
        // The lock on the observer must be held before waiting; a result that arrived before the
        // wait begins has set ended, so there is nothing to wait for.
        synchronized (observer)
        {
            // Waits at most one 30-second period: an interrupt retries the wait, while a notify or
            // a timeout leaves the loop, so a slow login continues with authenticated still false.
            while (!observer.ended)
            {
            	try
				{
               	observer.wait(30000);
				}
				catch (InterruptedException e)
				{
					log.debugException(logTag, "doAuth", e);
					continue;
				}
            	break;
            }
        }
        authAttempted = true;
        // Token and URL come from the parameters that were sent, not from the login result.
        authToken = (String)auth.get("nab_auth_token");
        nabUrl = (String)auth.get("nab_url");
        log.debug(logTag, "doAuth result "+authenticated+" mNabUrl "+nabUrl+" mAuthToken "
                +(TextUtils.isEmpty(authToken) ? authToken : "***"));
        if(gcmPending){
            log.debug(logTag, "onNewGcmRegistrationId with "+pushToken);
            gcmPending = false;
            if(!authenticated){
                log.debug(logTag, "onNewGcmRegistrationId : will be done during doAuth");
                // The push token stays pending for the next login only when there is one to send.
                if(!TextUtils.isEmpty(pushToken)){
                    gcmPending = true;
                }
            }else{
                //GCM push retrieved, and authentication performed,
                //Call setPushToken() to NAB
                try{

                    // A second proxy is used so the handler can disconnect it when setPushToken
                    // reports, without touching the login proxy still needed below.
                    final NabProxy p = createProxy();
                    if(p ==null){
                        log.debug(logTag, "onNewGcmRegistrationId, no service nab");
                    }else{
                        connectService(p);
                        NabResultHandler handler = new NabManager.DisconnectProxyHandler(this, p);
                        log.debug(logTag,"onNewGcmRegistrationId : calling setPushToken");
                        remoteAccess.setPushToken(pushToken, handler);
                    }
                }catch(NabException ex){
                    log.error(logTag, "onNewGcmRegistrationId : exception "+ ex);
                }
            }
        }
        // The login proxy stays connected until the sync state refresh and is disconnected
        // afterwards, without checking whether login succeeded.
        syncManager.refreshSyncState(proxy);
        proxy.disconnect();
        if(bRefreshActivity){
            remoteAccess.refreshActivity();
        }
        log.debug(logTag, "end doAuth");
    }

    /**
     * Queues the login on the pool and returns at once; the handler hears back only on failure or
     * through the synchronize call inside AuthenticationTask.
     */
    public final void authenticate(final Map<String, Object> auth, final NabResultHandler handler, final boolean bRefreshActivity) throws NabException {
        NabManager.WsgRunnable task = new NabManager.AuthenticationTask(this, bRefreshActivity, auth, handler);
        execute(task, handler);
    }

    /**
     * Returns at once when the proxy is already connected. Otherwise waits up to one 10-second
     * period for ConnectObserver, then checks the proxy itself; if still unconnected it notifies
     * auth listeners with code 3 and throws NabException(101). A null proxy is only logged.
     */
    private void connectService(NabProxy proxy) throws NabException{
        // we need to wait for the service to be connected
        if(proxy != null){
            NabManager.ConnectObserver observer = new NabManager.ConnectObserver(this);

            // connect returns true only when already connected; a callback that fires during
            // connect has already set ended, so the wait below ends at once.
            if (!proxy.connect(observer))
            {
                synchronized (observer)
                {
                    while (!observer.ended)
                    {
                        try
                        {
                            observer.wait(10000);
                        }
                        catch (InterruptedException e)
                        {
                            log.debugException(logTag, "tryToConnect first use", e);
                            continue;
                        }
                        break;
                    }
                }
                // Checked on the proxy rather than the observer, because the observer also ends on
                // a failed connect, and a timeout leaves it not ended.
                if(!proxy.isConnected()){
                    log.error(logTag, "tryToConnect cannot connect to the nab service");
                    OperationResult result = new OperationResult();
                    result.setResultCode(3);
                    notifyAuthListeners(result);
                    throw new NabException(101);
                }
            }
        }else{
            log.error(logTag, "tryToConnect invalid parameter");
        }
    }

    /**
     * Listeners receive no result argument and can query isAuthenticated themselves; the result
     * code is only logged.
     */
    void notifyAuthListeners(OperationResult result){

        log.debug(logTag,"notifyAuthListener code "+ result.getResultCode());

        for(NabManager.AuthListener listener : authListeners){
            listener.onAuthResult();
        }
        authListeners.clear();
    }

    /**
     * Clears both flags so the next doAuth does not return early as already authenticated.
     */
    final synchronized void resetAuth(){
        log.debug(logTag,"resetAuth");
        authAttempted = false;
        authenticated = false;
    }

    /**
     * Result handler whose only job is to disconnect its proxy when the call finishes, whatever
     * the outcome.
     */
    static class DisconnectProxyHandler implements NabResultHandler
    {
        final NabManager manager;
        final NabProxy proxy;

        DisconnectProxyHandler(NabManager nabManager, NabProxy nabProxy)
        {
        	this.manager = nabManager;
        	this.proxy = nabProxy;
        }

        @Override
        public void onNabCallFail(NabException nabException)
        {
        	this.proxy.disconnect();
        }

        @Override
        public void onNabCallSuccess(NabActions nabActions, Map<String,Object> datas)
        {
        	this.proxy.disconnect();
        }
    }

    /**
     * A result code of 0 with an Integer value of 1 starts a sync state refresh, but only when
     * auto sync is enabled. The proxy is disconnected on every path, including a null result.
     */
    static class PushReceivedObserver implements IOperationObserver
    {
        NabManager manager;
        NabProxy proxy;

        @Override
        public void onEnd(OperationResult result)
        {
            if ((result != null) && (result.getResultCode() == 0) && (result.getValue() != null)
            ) {
                boolean el = ((Integer)result.getValue()).intValue() == 1;
                if (el ) {
                    try {
                        if (manager.syncManager.isAutoSyncEnabled()) {
                            manager.syncManager.setSyncing(true);
                            manager.syncManager.refreshSyncState(proxy);
                        } 
                    } catch (NabException ne) {
                        manager.log.error(NabManager.logTag, "onNewGcmPushReceived - onEnd : exception " + ne);
                    }
                }
            }
            proxy.disconnect();
        }
    }

    /**
     * Completes the wait in doAuth: sets authenticated from the result code, marks ended and wakes
     * the waiter, all under its own monitor, which is the lock doAuth waits on.
     */
    static class LoginObserver implements IOperationObserver
    {
        final NabManager manager;
        boolean ended;

        LoginObserver(NabManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onEnd(OperationResult operationResult)
        {
            synchronized (this)
            {
                this.manager.log.debug(NabManager.logTag, "doAuth onEnd result " + operationResult.getResultCode());
                if (operationResult.getResultCode() == 0)
                {
                    this.manager.authenticated = true;

                } 
                else
                {
                    this.manager.authenticated = false;
                }
                ended = true;
                notifyAll();
                // Listeners are notified while this observer's lock is still held, after the
                // waiter has been woken.
                this.manager.notifyAuthListeners(operationResult);
            }
        }
    }

    /**
     * On a successful reset, clears the cached activities; notifyAll wakes any thread waiting on
     * this observer.
     */
    static class ResetAppObserver implements IOperationObserver
    {
        NabManager manager;

        @Override
        public void onEnd(OperationResult operationResult)
        {
            synchronized (this)
            {
                notifyAll();
                if (operationResult.getResultCode() == 0)
                {
                    this.manager.remoteAccess.clearActivities();
                    this.manager.log.debug(NabManager.logTag, "resetApp, completed");
                }
                else
                {
                    this.manager.log.debug(NabManager.logTag, "resetApp, failed");
                }
            }
        }
    }

    static class AuthenticationTask implements NabManager.WsgRunnable
    {
        final NabManager manager;
        final NabResultHandler handler;
        final Map params;
        final boolean refreshActivity;

        AuthenticationTask(NabManager nabManager, boolean refreshActivity, Map params, NabResultHandler handler)
        {
            this.manager = nabManager;
            this.refreshActivity = refreshActivity;
            this.params = params;
            this.handler = handler;
        }

        @Override
        public NabActions getAction()
        {
            return NabActions.GET_APP_TOKENS;
        }

        /**
         * Does nothing when syncManager is null. The final code depends only on whether an auth
         * token was found: 3 if none, else 0, even when the login was rejected or, with a token
         * but no URL, never sent.
         */
        @Override
        public void run() {
            try
            {
                if (this.manager.syncManager != null)
                {
                    this.manager.log.debug(NabManager.logTag, "getNewAuthenticationToken");

                    // Flags must be cleared first, or doAuth would return early on an earlier
                    // success.
                    this.manager.resetAuth();

                    try {
                        // the context token is renewed whatever the access token holds
                        TextUtils.isEmpty(this.manager.authenticationManager.getAccessToken());
                        // If the context token cannot be fetched, the failure is logged and the
                        // previous authToken is kept.
                        this.manager.authToken = this.manager.authenticationManager.getContextToken();
                    } catch (AuthModelException ex) {
                        this.manager.log.error(NabManager.logTag, "renewAuthenticationToken exception" + ex);
                    }

                    String nUrl = this.manager.nabUrl;
                    String authToken = this.manager.authToken;
                    this.manager.log.debug(NabManager.logTag, "doAuth : nabUrl " + nUrl + " authToken "
                            + (TextUtils.isEmpty(authToken) ? authToken : "***") + " bRefreshActivity " + false );
                    if (TextUtils.isEmpty(authToken))
                        this.manager.log.error(NabManager.logTag, "doAuth no authentication token");
                    else if (TextUtils.isEmpty(nUrl))
                        this.manager.log.error(NabManager.logTag, "doAuth no NabUrl");
                    else {
                        // nab_push_token may be null when no push token has arrived.
                        Map authParams = new HashMap();

                        authParams.put("nab_auth_token", authToken);
                        authParams.put("nab_url", nUrl);
                        authParams.put("nab_push_token", this.manager.pushToken);
                        if (this.manager.nabParameter != null )
                        {
                            // Header names come from getApiKey and getApiUrl, with the client
                            // secret and the client id as their values.
                            Map headers = new HashMap();
                            headers.put(this.manager.nabParameter.getApiKey(), this.manager.nabParameter.getClientSecret());
                            headers.put(this.manager.nabParameter.getApiUrl(), this.manager.nabParameter.getClientId());
                            authParams.put("nab_http_headers", headers);
                        }
                        // Runs on this pool thread and blocks until the login completes or its
                        // wait period ends.
                        this.manager.doAuth(authParams, false);
                    }
                    OperationResult result = new OperationResult();
                    if (TextUtils.isEmpty(this.manager.authToken))
                    {
                        result.setResultCode(3);
                    }
                    else
                    {
                        // Syncing is flagged whenever a token exists, but the full synchronize
                        // runs only when refreshActivity was requested, using the caller's
                        // original parameters and handler.
                        this.manager.syncManager.setSyncing(true);
                        if (this.refreshActivity)
                            this.manager.syncManager.synchronize(this.params, this.handler);
                        result.setResultCode(0);
                    }

                    this.manager.notifyAuthListeners(result);
                }
            } catch (NabException ne) {
                // Only a NabException reaches the handler; a connect failure in doAuth arrives
                // here after listeners were already told code 3.
                this.manager.log.debugException(NabManager.logTag, "Operation Result Code " + ne.getErrorCode(), ne);
                if (this.handler != null) {
                    this.handler.onNabCallFail(ne);
                }
            }
        }
    }

    /**
     * Pool task that sets the account file path through a prepared proxy, reports the outcome to
     * the optional handler, and then disconnects that proxy whether the call succeeded or failed.
     */
    static class SetAccountFilePathTask implements NabManager.WsgRunnable
    {
        NabManager manager;
        NabProxy proxy;
        String accountFilePath;
        NabResultHandler handler;

        @Override
        public NabActions getAction()
        {
            return NabActions.SET_ACCOUNT_FILE_PATH;
        }

        @Override
        public void run()
        {
            try
            {
                // getService may block while it connects the proxy; if that fails, the
                // NabException is reported like a call failure.
                this.proxy.getService().setAccountFilePath(this.accountFilePath);
                if (this.handler != null)
                    this.handler.onNabCallSuccess(NabActions.SET_ACCOUNT_FILE_PATH, null);
            }
            catch (NabException e)
            {
                this.manager.log.debug(NabManager.logTag, "NabAccount setAccountFilePath NabException " + e.getMessage() );
                if (this.handler != null)
                    this.handler.onNabCallFail(e);
            }
            this.manager.log.debug(NabManager.logTag, "onPostExecute");
            this.proxy.disconnect();
        }
    }

    /**
     * Connect observer for connectService; it marks the end and wakes the thread waiting on this
     * object.
     */
    static class ConnectObserver implements IOperationObserver
    {
        final NabManager manager;
        boolean ended;

        ConnectObserver(NabManager nabManager)
        {
            this.manager = nabManager;
        }

        @Override
        public void onEnd(OperationResult operationResult)
        {
            synchronized (this)
            {
                ended = true;
                notifyAll();
            }
        }
    }

    /**
     * Callback fired when an authentication attempt ends, with no result argument.
     */
    public abstract interface AuthListener
    {
      public abstract void onAuthResult();
    }

    /**
     * Runnable that names its NAB action; execute logs the ordinal of that action for each task
     * left in the queue.
     */
    public abstract interface WsgRunnable extends Runnable
    {
      public abstract NabActions getAction();
    }
}
