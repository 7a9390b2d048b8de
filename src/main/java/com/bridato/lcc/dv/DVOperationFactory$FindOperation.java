package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.UserUid;
import com.bridato.rest.RESTOperation;

/**
 * Finds user content by path, name, query and field selection.
 */
class DVOperationFactory$FindOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String fields;
    String path;
    String query;
    String sortOrder;
    String name;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The argument order here (path, name, fields, sortOrder, query) differs from the field
        // order above.
        return new UserUid(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).find(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, path, name, fields, sortOrder, query, null, factory.getExtraParams());
    }


}
