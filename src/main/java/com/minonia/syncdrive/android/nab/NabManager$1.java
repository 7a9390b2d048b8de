package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

import java.util.Map;

/**
 * Result handler for setPushToken. On success or failure it only disconnects the proxy used for
 * the call.
 */
class NabManager$1 implements NabResultHandler
{
    final NabManager manager;
    final NabProxy proxy;
    
    NabManager$1(NabManager paramNabManager, NabProxy paramNabProxy)
    {
    	this.manager = paramNabManager;
    	this.proxy = paramNabProxy;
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
