package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Updates a folder's metadata from the given model in repository folderId.
 */
class DVOperationFactory$UpdateFolderOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    com.bridato.lcc.dv.model.Folder folder;
    String folderId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The Folder model is fully qualified because the resource class has the same simple name.
        return new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, folderId, factory.locale).update(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, folder, null, factory.getExtraParams());
    }


}
