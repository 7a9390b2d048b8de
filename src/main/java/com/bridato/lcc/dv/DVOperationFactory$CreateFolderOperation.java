package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Creates a folder named name under parentId in the repository folderId.
 */
class DVOperationFactory$CreateFolderOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String name;
    String parentId;
    String folderId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The null before the extra params is an unused optional argument.
        return new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, folderId, factory.locale).create(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, name, parentId, null, factory.getExtraParams());
    }


}
