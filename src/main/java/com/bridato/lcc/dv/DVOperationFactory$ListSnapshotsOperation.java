package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot;
import com.bridato.rest.RESTOperation;

/**
 * Lists the snapshots at the path given by snapshotId.
 */
class DVOperationFactory$ListSnapshotsOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String snapshotId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Only the client id and extra params go with the request; the other optional argument is
        // null.
        return new Snapshot(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, snapshotId, factory.locale).list(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, null, factory.getExtraParams());
    }


}
