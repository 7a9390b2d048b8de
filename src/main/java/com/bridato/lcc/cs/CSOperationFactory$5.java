package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$5 extends CSOperationFactory$CSLCCOperation {
    String shareUid;
    Object body;
    LCCCallback callback;
    CSOperationFactory factory;

    /**
     * getAccessToken() returns the same field the other operations read directly. shareUid goes
     * straight to the dispatcher.
     */
    @Override
    public final RESTOperation createOperation() throws Throwable {
        // Dispatched directly, without a resource class in between
        return this.factory.dispatcher.get(false, null, this.shareUid, null, CSOperationFactory.getShareContentType(), this.factory.getAccessToken(), this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback));
    }
}
