/*
 * Implements the NAB service API on top of an SDK reached through SdkAccess. connect builds that
 * access, and login, logout and SIM import start asynchronous SDK calls. Nested listeners turn the
 * SDK's state callbacks into an OperationResult for the caller's IOperationObserver. The pending
 * observer sits in one shared field, so only one operation is tracked at a time, and each listener
 * clears it after onEnd so a result is reported once. connect must run first, because login,
 * logout, importSim and setAccountFilePath use sdkAccess without a null check. The result codes
 * used here are 0 for success, 3 for failure and 4 for too many devices.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.impl.ContactsImportApiTools;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.minonia.syncdrive.android.nab.api.IContactsImportProgressListener;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportManager;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;

public class NabServiceImpl implements NabServiceApi {

    /**
     * Shared log tag; the static nested listeners log under it too.
     */
    static final String TAG = NabServiceImpl.class.getSimpleName();
    
    private Context context;
    /**
     * Package-visible so the nested listeners can reach the SDK. It is replaced on each connect
     * and is closed, but not cleared, by disconnect.
     */
    SdkAccess sdkAccess;
    /**
     * The sub-APIs are built lazily by their getters with the current sdkAccess, and disconnect
     * releases and clears them.
     */
    private SynchronizationImpl synchronization;
    private RemoteAccessImpl remoteAccess;
    private PushNotificationImpl pushNotification;

    // Operations
    IOperationObserver operationObserver;
    /**
     * Listener for the running login or logout. Each of those calls replaces it, and disconnect
     * unregisters it.
     */
    private CoreServiceListener coreListener;
    Log log;
    
    
    /**
     * Only stores context and log; nothing touches the SDK until connect.
     */
    public NabServiceImpl(Context context, Log l) {
        this.context = context;
        this.log = l;
    }
    
    @Override
    public void connect(IOperationObserver observer) throws NabException {
    	log.debug(TAG, "connect");
    	// A new SdkAccess is built on each connect; disconnect drops the sub-APIs, so they are
    	// created again with it.
    	sdkAccess = new SdkAccess(context, log);
    	// The observer goes to initApp rather than to operationObserver, so SdkAccess itself
    	// reports when connect completes.
    	sdkAccess.initApp(observer);
    }

    @Override
    public void disconnect() {
        log.debug(TAG, "disconnect");
        // The pending observer is dropped first, because the listeners only report when
        // operationObserver is non-null; an operation cut off here gets no result.
        operationObserver = null;
        if (coreListener != null) {
            // The listener is unregistered under UserDirectoryObserver, the interface that both
            // LoginListener and LogoutListener implement.
            UserDirectoryObserver observer = (UserDirectoryObserver) coreListener;
            coreListener.unregister(observer);
            coreListener = null;
        }
        if (synchronization != null) {
        	synchronization.disconnect();
        	synchronization = null;
        }
        if (remoteAccess != null) {
        	remoteAccess.release();
        	remoteAccess = null;
        }
        if (pushNotification != null) {
        	pushNotification.disconnect();
        	pushNotification = null;
        }
        // The instance is closed but kept; the next connect replaces it with a new one.
        if (sdkAccess != null) {
        	sdkAccess.closeSdkInstance();
        }
    }

    @Override
    public RemoteAccessApi getRemoteAccess() {
    	// Built on first use with the current sdkAccess, so connect must come first. The same
    	// instance is returned until disconnect clears it.
    	if (remoteAccess == null) {
    		remoteAccess = new RemoteAccessImpl(log, sdkAccess);
    	}
        return remoteAccess;
    }

    @Override
    public SynchronizationApi getSynchronization() {
    	// Same lazy pattern as getRemoteAccess, with the context added.
    	if (synchronization == null) {
    		synchronization = new SynchronizationImpl(context, log, sdkAccess);
    	}
        return synchronization;
    }

    @Override
    public PushNotificationApi getPushNotification() {
    	// Same lazy pattern as getRemoteAccess, with the context added.
    	if (pushNotification == null) {
    		pushNotification = new PushNotificationImpl(context, log, sdkAccess);
    	}
        return pushNotification;
    }

    // Login
    @SuppressWarnings("unchecked")
    @Override
    public OperationResult login(Map<String, Object> params, IOperationObserver observer) throws NabException {
        
        // SDK account parameters are copied from the caller's string-keyed map; a missing key is
        // stored as a null value.
        Map<AccountParameterKey, Object> authentication = new HashMap<AccountParameterKey, Object>();
        // Never reassigned, so login returns null on every path; the outcome arrives through
        // observer.onEnd.
        OperationResult result = null;

        if (params != null) {
           
            authentication.put(AccountParameterKey.AUTH_TOKEN, params.get("nab_auth_token"));
            authentication.put(AccountParameterKey.URL, params.get("nab_url"));
            authentication.put(AccountParameterKey.PUSH_TOKEN, params.get("nab_push_token"));
            // HTTP headers are added only when their key exists, unlike the three keys above,
            // which are put even when null.
            if (params.containsKey("nab_http_headers")) {
            	authentication.put(AccountParameterKey.HTTP_HEADERS, params.get("nab_http_headers"));
            }
            // Log
            log.debug(TAG, "login, token = " + (params.get("nab_auth_token") != null ? "***" : null) + " server url="
                    + params.get("nab_url") + " push token=" + params.get("nab_push_token"));

            try {
                operationObserver = observer;
                // The listener is built, and registers itself, before the SDK call, so the state
                // event that call triggers is caught.
                coreListener = new NabServiceImpl.LoginListener(this);

                // call login once setAuthentication has done its work if
                // authentication token is not empty
                // call setAuthentication if authentication token is not empty
                // call simple login
                if (params != null && TextUtils.isEmpty((String) params.get("nab_auth_token"))) {
                	// A null or empty token skips setAuthentication, because TextUtils.isEmpty
                	// treats null as empty; the LOGIN event then ends the operation.
                	sdkAccess.getUserDirectory().login();
                } else {
                	// With a token, only setAuthentication runs here. LoginListener calls login
                	// once the SET_AUTHENTICATION event reports NO_ERROR.
                	sdkAccess.getUserDirectory().setAuthentication(authentication);
                }

            } catch (Exception e) {
                // A failure thrown here means no event will follow, so the observer is dropped and
                // the error is rethrown as NabException.
                operationObserver = null;
                log.logException(TAG, "login", e);
                throw new NabException (e);
            }
        } else {
            // With null params nothing is started, and the observer is neither stored nor called.
            log.debug(TAG, "login, invalid parameter");
        }
        return result;
    }

    // Logout
    @Override
    public void logout(Map<String, Object> params, IOperationObserver observer) throws NabException {

        try {
            operationObserver = observer;
            // Registered before logout() so the LOGOUT event reaches LogoutListener.
            coreListener = new NabServiceImpl.LogoutListener(this);
            sdkAccess.getUserDirectory().logout();

        } catch (UserDirectoryException e) {
            // Only UserDirectoryException is caught here; the observer is cleared because no
            // LOGOUT event will report this failure.
            operationObserver = null;
            log.logException(TAG, "logout", e);
            throw new NabException(e);
        }

    }

    // Import sim contacts
    @Override
    public void importSim(Map<String, Object> params, IContactsImportProgressListener progress, IOperationObserver observer) {

        ContactsImportTool contactsImport = sdkAccess.getContactsImportTool();
        // A new manager is built for each import; ContactImportListener keeps it so it can
        // unregister itself at END_IMPORT.
        ContactsImportManager cim = new ContactsImportManager(context);

        // Stored before any check so the no-default-account path below can report through it.
        operationObserver = observer;

        if (contactsImport != null) {
            // Only the first account is checked: it must be the default one
            Account googleAccount = null;
            // If this list is empty, the loop does not run, googleAccount stays null, and the
            // import still starts with it.
            List<Account> googleAccounts = contactsImport.getAccounts(0, false);
            for (Account account : googleAccounts) {
                if (account.isDefault()) {
                    googleAccount = account;
                    break;
                }
                else {
                    log.error(TAG, "No default account");
                    // Code 3 ends the operation at once, and the observer is cleared so it is
                    // notified only once.
                    OperationResult o = new OperationResult();
                    o.setResultCode(3);
                    if (operationObserver != null) {
                        operationObserver.onEnd(o);
                        operationObserver = null;
                    }
                    return;
                }
            }
            // The listener is registered before startImport so it sees START_IMPORT, which sets
            // the total count.
            cim.registerObserver(new NabServiceImpl.ContactImportListener(this, progress, cim));
            cim.startImport(null, ContactsImportApiTools.toContactAccounts(contactsImport.getAccounts(1, false)),
                    ContactsImportApiTools.toContactAccount(googleAccount), 2);
        }
        else {
            // No import is started and only this error is logged.
            log.error(TAG, "Instance of contactsImport is null ");
        }

    }

	@Override
	public void setAccountFilePath(String path) throws NabException {
		// Delegates to sdkAccess, so connect must have run first.
		sdkAccess.setAccountFilePath(path);
		
	}

    /**
     * Listens for import progress and calls observers.
     */
    static class ContactImportListener implements ContactsImportObserver {

        final NabServiceImpl owner;

        IContactsImportProgressListener progressListener;
        ContactsImportManager importManager;
        /**
         * Set at START_IMPORT and passed with every SENDING_ITEMS event; it stays 0 if
         * START_IMPORT came without infos.
         */
        long totalCount;

        public ContactImportListener(NabServiceImpl owner, IContactsImportProgressListener progress, ContactsImportManager cim) {
            this.owner = owner;
            this.totalCount = 0; // Init the count
            this.progressListener = progress;
            this.importManager = cim;
        }

        @Override
        public void onImportState(ContactsImportState importState, Map<ContactsImportStateKey, Object> infos) {
            owner.log.debug(NabServiceImpl.TAG, "onImportState, state = " + importState);
            switch (importState) {
                case START_IMPORT:
                    if (infos != null) {
                        // ITEMS_COUNT must be present, since the Long is unboxed into the long
                        // field.
                        totalCount = (Long) infos.get(ContactsImportStateKey.ITEMS_COUNT);
                    }
                    break;

                case SENDING_ITEMS:
                    if (infos != null) {
                        // Example: after START_IMPORT with 120 items, an event at position 5
                        // reports (120, 5, display name).
                        progressListener.onImportProgress(totalCount, (Long) infos.get(ContactsImportStateKey.ITEM_POSITION),
                                (String) infos.get(ContactsImportStateKey.ITEM_DISPLAY_NAME));

                        owner.log.debug(NabServiceImpl.TAG, "onImportState SENDING_ITEMS : Total: " + totalCount +  " position: " + (Long) infos.get(ContactsImportStateKey.ITEM_POSITION)+ 
                                " display name: " + (String) infos.get(ContactsImportStateKey.ITEM_DISPLAY_NAME) );
                    }

                    break;

                case END_IMPORT:
                    if (importManager != null) {
                        // Unregistered first so no later events reach this listener once the
                        // import has ended.
                        importManager.unregisterObserver(this);
                    }
                    if (infos != null) {
                        OperationResult result = new OperationResult();
                        // Any code other than OK, including a missing one, gives result code 3.
                        if ((ContactsImportRetCode) infos.get(ContactsImportStateKey.ERROR_CODE) == ContactsImportRetCode.OK) {
                            result.setResultCode(0);
                        } else {
                            result.setResultCode(3);
                        }
                        // The four counts go to the caller under string keys; a count that is
                        // absent from infos is stored as null.
                        Map <String, Object> extras = new HashMap<String, Object>();
                        extras.put("nab_contacts_to_import", infos.get(ContactsImportStateKey.ITEMS_COUNT));
                        extras.put("nab_contacts_imported", infos.get(ContactsImportStateKey.ITEMS_IMPORTED));
                        extras.put("nab_contacts_partially_imported", infos.get(ContactsImportStateKey.ITEMS_PARTIALLY_IMPORTED));
                        extras.put("nab_contacts_not_imported", infos.get(ContactsImportStateKey.ITEMS_NOT_IMPORTED));
                        result.setExtras(extras);
                        if (owner.operationObserver != null) {
                            owner.operationObserver.onEnd(result);
                            // Cleared after onEnd so the import result is delivered once.
                            owner.operationObserver = null;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Listens for user directory events during login operation.
     */
    static class LoginListener extends CoreServiceListener implements UserDirectoryObserver {

        final NabServiceImpl owner;

        public LoginListener(NabServiceImpl owner) {
            // The base class gets the log and the SDK access, and register(this) in the
            // constructor subscribes the listener before NabServiceImpl makes its SDK call.
            super(owner.log, owner.sdkAccess);
            this.owner = owner;
            register(this);
        }

        @Override
        public void onUserState(UserState state, Map<UserStateKey, Object> infos) {
            owner.log.debug(NabServiceImpl.TAG, "onUserState, state = " + state);
            // SET_AUTHENTICATION is the first step of a login with a token.
            if (state == UserState.SET_AUTHENTICATION) {
                // login after set_authentication :
                if (infos != null && infos.containsKey(UserStateKey.ERROR_CODE) && ((UserDirectoryRetCode)infos.get(UserStateKey.ERROR_CODE)).equals(UserDirectoryRetCode.NO_ERROR)) {
                    try {
                        owner.sdkAccess.getUserDirectory().login();
                        // On success the listener stays registered and waits for the LOGIN event.
                        return;
                    } catch (UserDirectoryException e) {
                        // A failing login call falls through to the error path below, which
                        // reports code 3.
                        owner.log.logException(NabServiceImpl.TAG, "setAuthentication", e);
                    }
                }
                // send Error; this login is over, so the listener leaves the next login to its own.
                disconnect();
                if (owner.operationObserver != null) {
                    owner.log.error(NabServiceImpl.TAG, "setAuthentication failed");
                    OperationResult o = new OperationResult();
                    o.setResultCode(3);
                    owner.operationObserver.onEnd(o);
                    owner.operationObserver = null;
                }
            }
            else if (state == UserState.LOGIN) {
                // login terminated :
                OperationResult o = new OperationResult();
                // Defaults to 3, so a LOGIN event without ERROR_CODE reports failure.
                o.setResultCode(3);
                if (infos != null && infos.containsKey(UserStateKey.ERROR_CODE)) {
                    UserDirectoryRetCode error = (UserDirectoryRetCode) infos.get(UserStateKey.ERROR_CODE);
                    // A user that already exists counts as a successful login, with code 0.
                    if (error.equals(UserDirectoryRetCode.NO_ERROR) || error.equals(UserDirectoryRetCode.ERROR_USER_ALREADY_EXIST)) {
                        o.setResultCode(0);
                    }
                    else {
                        owner.log.debug(NabServiceImpl.TAG, "login cannot start, error = " + error);
                        int nabError;
                        // Example: ERROR_TOO_MANY_DEVICES gives 4, so the caller can tell it
                        // apart; every other error gives 3.
                        switch (error) {
                            case NO_ERROR:
                                nabError = 0;
                                break;

                            case ERROR_TOO_MANY_DEVICES:
                                nabError = 4;
                                break;

                            default:
                                nabError = 3;
                                break;
                        }
                        o.setResultCode(nabError);
                    }
                }

                disconnect();
                if (owner.operationObserver != null) {
                    owner.operationObserver.onEnd(o);
                    owner.operationObserver = null;
                }
            }

        }
    }

    /**
     * Listens for user directory events during logout operation.
     */
    static class LogoutListener extends CoreServiceListener implements UserDirectoryObserver {

        final NabServiceImpl owner;

        public LogoutListener(NabServiceImpl owner) {
            super(owner.log, owner.sdkAccess);
            this.owner = owner;
            register(this);
        }

        @Override
        public void onUserState(UserState state, Map<UserStateKey, Object> infos) {

            owner.log.debug(NabServiceImpl.TAG, "onUserState, state = " + state);
            // Other states are ignored. Only LOGOUT ends the operation, with 0 for NO_ERROR and 3
            // otherwise.
            if (state == UserState.LOGOUT) {
                if (owner.operationObserver != null) {
                    UserDirectoryRetCode e = (UserDirectoryRetCode) infos.get(UserStateKey.ERROR_CODE);
                    OperationResult o = new OperationResult();
                    if (e.equals(UserDirectoryRetCode.NO_ERROR)) {
                        o.setResultCode(0);
                    }
                    else {
                        owner.log.debug(NabServiceImpl.TAG, "Logout, error = " + e);
                        o.setResultCode(3);
                    }
                    owner.operationObserver.onEnd(o);
                    owner.operationObserver = null;
                }
            }
        }
    }
}
