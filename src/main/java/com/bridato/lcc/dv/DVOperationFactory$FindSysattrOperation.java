package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.repository.Sysattr;
import com.bridato.rest.RESTOperation;

/**
 * Finds system attributes under a parent, by name or ids.
 */
class DVOperationFactory$FindSysattrOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String parentId;
    String ids[];
    boolean list;
    String name;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The list flag is a primitive, so it is always sent, as "true" or "false".
        return new Sysattr(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).find(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, parentId, name, ids, String.valueOf(list), factory.getExtraParams());
    }


}
