package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.model.Repository;
import com.bridato.rest.RESTOperation;

/**
 * Saves a repository model object for the user.
 */
class DVOperationFactory$SaveRepositoryOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    Repository repository;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The model Repository is sent to the user-level Repository resource; these are two
        // different classes.
        return new com.bridato.lcc.dv.user.useruid.Repository(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).save(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, repository, factory.getExtraParams());
    }


}
