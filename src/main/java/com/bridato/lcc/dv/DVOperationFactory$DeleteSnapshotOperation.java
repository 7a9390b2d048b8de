package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

/**
 * Deletes one snapshot, identified by its snapshot id and repository id.
 */
class DVOperationFactory$DeleteSnapshotOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String snapshotId;
    String repositoryId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The constructor takes snapshotId before repositoryId; swapping them would address a
        // different resource.
        return new SnapshotUid(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, snapshotId, repositoryId, factory.locale).delete(false, token, new DVOperationFactory$DVRESTDeleteCallback(factory, callback), factory.clientId, factory.getExtraParams());
    }


}
