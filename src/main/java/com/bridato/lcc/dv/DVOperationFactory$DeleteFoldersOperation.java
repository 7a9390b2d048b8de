package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Deletes items from a folder; the delete callback is used instead of the plain REST callback.
 */
class DVOperationFactory$DeleteFoldersOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String folderId;
    String ids[];
    Boolean force;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // A null force flag is left unset; otherwise it is sent as "true" or "false".
        return new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, folderId, factory.locale).delete(false, token, new DVOperationFactory$DVRESTDeleteCallback(factory, callback), factory.clientId, ids, force == null ? null : String.valueOf(force.booleanValue()), factory.getExtraParams());
    }

}
