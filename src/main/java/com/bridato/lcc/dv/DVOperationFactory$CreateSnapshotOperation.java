package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot;
import com.bridato.rest.RESTOperation;

/**
 * Creates a named snapshot of the given ids inside the repository given by snapshotId.
 */
class DVOperationFactory$CreateSnapshotOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String name;
    String ids[];
    String snapshotId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // snapshotId is passed to the constructor as the path segment, not as a request parameter.
        return new Snapshot(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, snapshotId, factory.locale).create(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, name, ids, factory.getExtraParams());
    }


}
