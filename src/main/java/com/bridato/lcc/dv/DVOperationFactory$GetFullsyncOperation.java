package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Fullsync;
import com.bridato.rest.RESTOperation;

/**
 * Fetches the full-sync data at fullsyncId.
 */
class DVOperationFactory$GetFullsyncOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String fullsyncId;
    DVOperationFactory factory;
    
    @Override
    protected final RESTOperation buildOperation() throws Throwable {
        // fullsyncId is used as the path segment; no other parameters are set.
        return new Fullsync(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, fullsyncId, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, null, factory.getExtraParams());
    }


}
