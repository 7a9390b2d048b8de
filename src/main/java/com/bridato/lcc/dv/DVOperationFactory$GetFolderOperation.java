package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Fetches a folder by name and parent, optionally recursively.
 */
class DVOperationFactory$GetFolderOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String name;
    String parentId;
    Boolean recursive;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // A null recursive flag is sent as null rather than "false", so the server default
        // applies.
        return new Folder(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), name, parentId, recursive == null ? null : String.valueOf(recursive.booleanValue()), null, factory.getExtraParams());
    }

}
