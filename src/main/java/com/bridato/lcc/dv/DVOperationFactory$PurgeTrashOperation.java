package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Trash;
import com.bridato.rest.RESTOperation;

/**
 * Empties or deletes the trash at trashId, using the delete callback.
 */
class DVOperationFactory$PurgeTrashOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String trashId;
    DVOperationFactory factory;
    
    @Override
    protected final RESTOperation buildOperation() throws Throwable {
        // trashId is used as the path segment of the repository-scoped trash resource.
        return new Trash(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, trashId, factory.locale).delete(false, token, new DVOperationFactory$DVRESTDeleteCallback(factory, callback), factory.clientId, factory.getExtraParams());
    }


}
