package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

/**
 * Fetches one snapshot, identified by its snapshot id and repository id.
 */
class DVOperationFactory$GetSnapshotOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String snapshotId;
    String repositoryId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The constructor order is snapshotId, then repositoryId, the same as in the delete
        // operation.
        return new SnapshotUid(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, snapshotId, repositoryId, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, null, factory.getExtraParams());
    }


}
