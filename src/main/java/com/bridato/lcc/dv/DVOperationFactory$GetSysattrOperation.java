package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.repository.Sysattr;
import com.bridato.rest.RESTOperation;

/**
 * Gets system attributes by name or ids, without a parent.
 */
class DVOperationFactory$GetSysattrOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String ids[];
    boolean list;
    String name;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The list flag is primitive, so it is always sent; it defaults to "false" when never set.
        return new Sysattr(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, name, ids, String.valueOf(list), factory.getExtraParams());
    }


}
