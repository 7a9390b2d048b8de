package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * Renames the repository at path to name.
 */
class DVOperationFactory$RenameRepositoryOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String path;
    String name;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Only the name is sent in the update; the path picks the target repository.
        return new Repository(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, path, factory.locale).update(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, name, factory.getExtraParams());
    }


}
