package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Repository;
import com.bridato.rest.RESTOperation;

/**
 * Lists the user's repositories; the token and callback are passed through to the REST call.
 */
class DVOperationFactory$ListRepositoriesOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The two null constructor arguments and the null after clientId are passed as-is to the
        // generated resource.
        return new Repository(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).list(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, null, factory.getExtraParams());
    }

}
