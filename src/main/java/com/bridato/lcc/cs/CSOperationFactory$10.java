package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.shareuid.Members;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$10 extends CSOperationFactory$CSLCCOperation {
    String shareUid;
    Object body;
    LCCCallback callback;
    String status;
    String role;
    CSOperationFactory factory;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        // status and role pass through unchanged, null included. The null before the content type
        // is always sent for this call.
        return (new Members(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).put(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.status, this.role, null, CSOperationFactory.getShareContentType());
    }
}
