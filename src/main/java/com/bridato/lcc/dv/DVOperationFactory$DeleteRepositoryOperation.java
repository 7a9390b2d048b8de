package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * Deletes the repository at path.
 */
class DVOperationFactory$DeleteRepositoryOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String path;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Uses the delete callback, like the other delete operations.
        return new Repository(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, path, factory.locale).delete(false, token, new DVOperationFactory$DVRESTDeleteCallback(factory, callback), factory.clientId, factory.getExtraParams());
    }


}
