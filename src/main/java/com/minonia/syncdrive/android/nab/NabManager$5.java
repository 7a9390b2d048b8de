package com.minonia.syncdrive.android.nab;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.auth.AuthModelException;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Authentication task: it drops the current auth state, fetches a new context token and logs in
 * again.
 */
class NabManager$5 implements NabManager$WsgRunnable
{
    final NabManager manager;
    final NabResultHandler handler;
    final Map params;
    final boolean refreshActivity;

    NabManager$5(NabManager nabManager, boolean refreshActivity, Map params, NabResultHandler handler)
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
    
    @Override
    public void run() {
        try
        {
            if (this.manager.syncManager != null)
            {
                this.manager.log.debug(NabManager.logTag, "getNewAuthenticationToken");

                // Clears the flags so doAuth does not return early as already authenticated.
                this.manager.resetAuth();

                // On failure, authToken keeps its old value and the flow below uses it.
                try {
                    // the context token is renewed whatever the access token holds
                    TextUtils.isEmpty(this.manager.authenticationManager.getAccessToken());
                    this.manager.authToken = this.manager.authenticationManager.getContextToken();
                } catch (AuthModelException ex) {
                    this.manager.log.error(NabManager.logTag, "renewAuthenticationToken exception" + ex);
                }

                String nUrl = this.manager.nabUrl;
                String authToken = this.manager.authToken;
                this.manager.log.debug(NabManager.logTag, "doAuth : nabUrl " + nUrl + " authToken "
                        + (TextUtils.isEmpty(authToken) ? authToken : "***") + " bRefreshActivity " + false );
                // An empty token or URL skips the login, but listeners are still notified below.
                if (TextUtils.isEmpty(authToken))
                    this.manager.log.error(NabManager.logTag, "doAuth no authentication token");
                else if (TextUtils.isEmpty(nUrl))
                    this.manager.log.error(NabManager.logTag, "doAuth no NabUrl");
                else {
                    Map auth2 = new HashMap();

                    auth2.put("nab_auth_token", authToken);
                    auth2.put("nab_url", nUrl);
                    auth2.put("nab_push_token", this.manager.pushToken);
                    if (this.manager.nabParameter != null )
                    {
                        Map map2 = new HashMap();
                        // The parameter values are used as header names and header values as they
                        // stand.
                        map2.put(this.manager.nabParameter.getApiKey(), this.manager.nabParameter.getClientSecret());
                        map2.put(this.manager.nabParameter.getApiUrl(), this.manager.nabParameter.getClientId());
                        auth2.put("nab_http_headers", map2);
                    }
                    this.manager.doAuth(auth2, false);
                }
                OperationResult result = new OperationResult();
                // The result is 0 whenever a token exists, even if the login itself failed.
                if (TextUtils.isEmpty(this.manager.authToken))
                {
                    result.setResultCode(3);
                }
                else
                {
                    this.manager.syncManager.setSyncing(true);
                    if (this.refreshActivity)
                        this.manager.syncManager.synchronize(this.params, this.handler);
                    result.setResultCode(0);
                }

                this.manager.notifyAuthListeners(result);
            }
        } catch (NabException ne) {
            this.manager.log.debugException(NabManager.logTag, "Operation Result Code " + ne.getErrorCode(), ne);
            if (this.handler != null) {
                this.handler.onNabCallFail(ne);
            }
        }
    }
}
