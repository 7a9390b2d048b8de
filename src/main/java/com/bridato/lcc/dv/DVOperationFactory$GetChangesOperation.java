package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Changes;
import com.bridato.rest.RESTOperation;

/**
 * Fetches repository changes starting from a cursor, returning the selected fields.
 */
class DVOperationFactory$GetChangesOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String cursor;
    String fields;
    DVOperationFactory factory;
    
    @Override
    protected final RESTOperation buildOperation() throws Throwable {
        // The cursor is passed to the constructor as the path; both trailing options are sent as
        // null.
        return new Changes(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, cursor, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, fields, null, null, factory.getExtraParams());
    }


}
