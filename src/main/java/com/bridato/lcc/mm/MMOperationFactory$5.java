package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.Messages;
import com.bridato.rest.RESTOperation;

/**
 * Operation on the user's messages restricted to the given types. The plain callback passes the
 * response on without parsing its body.
 */
class MMOperationFactory$5 extends MMOperationFactory$MMLCCOperation {

    LCCCallback callback;
    String[] types;
    Object object;
    MMOperationFactory factory;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        Messages messages = new Messages(factory.dispatcher,
                factory.httpUtils,
                factory.getServerUrl(), null, null,
                factory.userUid
        );
        return messages.delete(false, object, new MMOperationFactory$MMRESTCallback(factory, callback),
                factory.clientId,
                types, MMOperationFactory.getContentType());
    }

}
