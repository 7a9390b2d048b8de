package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.UserUid;
import com.bridato.rest.RESTOperation;

/**
 * Fetches the current user's record; it takes only the token and callback.
 */
class DVOperationFactory$GetUserOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Locale, client id and extra params are all taken from the factory.
        return new UserUid(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, null, factory.getExtraParams());
    }


}
