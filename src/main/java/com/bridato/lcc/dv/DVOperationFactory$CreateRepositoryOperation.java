package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Repository;
import com.bridato.rest.RESTOperation;

/**
 * Creates a repository with the given path and name.
 */
class DVOperationFactory$CreateRepositoryOperation extends DVOperationFactory$DVLCCOperation {


    String path;
    String name;
    Object token;
    LCCCallback callback;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The client id and extra params come from the factory, so every request carries the same
        // values.
        return new Repository(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).create(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, path, name, factory.getExtraParams());
    }


}
