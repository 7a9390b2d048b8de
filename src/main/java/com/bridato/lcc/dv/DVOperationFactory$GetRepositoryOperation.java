package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * Fetches one repository, identified by path.
 */
class DVOperationFactory$GetRepositoryOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String path;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // path goes into the constructor as the resource path, not as a request parameter.
        return new Repository(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, path, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, null, factory.getExtraParams());
    }


}
