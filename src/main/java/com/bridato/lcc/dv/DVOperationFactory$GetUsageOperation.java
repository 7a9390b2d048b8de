package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Usage;
import com.bridato.rest.RESTOperation;

/**
 * Fetches the user's storage usage; the call needs no parameters of its own.
 */
class DVOperationFactory$GetUsageOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The null before the extra params is passed unchanged to Usage.get.
        return new Usage(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, null, factory.getExtraParams());
    }


}
