package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Deletes files by id within the repository given by path.
 */
class DVOperationFactory$DeleteFilesOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String ids[];
    Boolean force;
    String path;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The delete callback wraps the caller's callback; a null force flag is sent as null.
        return new com.bridato.lcc.dv.user.useruid.repository.repository.File(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, path, factory.locale).delete(false, token, new DVOperationFactory$DVRESTDeleteCallback(factory, callback), factory.clientId, ids, force == null ? null : String.valueOf(force.booleanValue()), factory.getExtraParams());
    }

}
