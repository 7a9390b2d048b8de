package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

/**
 * Sets the account file path through the proxy, reports the result to the handler, and then
 * disconnects the proxy.
 */
class NabManager$6 implements NabManager$WsgRunnable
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
        // Runs after both success and failure, so the proxy is always released.
        this.proxy.disconnect();
    }
}
