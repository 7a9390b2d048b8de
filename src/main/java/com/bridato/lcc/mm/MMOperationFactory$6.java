package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.messages.Purge;
import com.bridato.rest.RESTOperation;

/**
 * Purge operation for the given id. The plain callback hands the raw response back without
 * converting its body.
 */
class MMOperationFactory$6 extends MMOperationFactory$MMLCCOperation {

    LCCCallback callback;
    String id;
    Object object;
    MMOperationFactory factory;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        Purge purge = new Purge(factory.dispatcher,
                factory.httpUtils, factory.getServerUrl(),
                null, null,
                factory.userUid);
        return purge.post(false, object, new MMOperationFactory$MMRESTCallback(factory, callback),
                factory.clientId,
                id,
                MMOperationFactory.getContentType());
    }

}
