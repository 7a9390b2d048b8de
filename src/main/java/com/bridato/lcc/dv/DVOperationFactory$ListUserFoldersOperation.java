package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Lists user-level folders with paging, sort order and a field selection.
 */
class DVOperationFactory$ListUserFoldersOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String ids[];
    Boolean recursive;
    String fields;
    Integer limit;
    Integer offset;
    String sortOrder;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Each null limit or offset is passed as null, so it is omitted; otherwise it is sent as a
        // decimal string, e.g. 50 becomes "50".
        return new com.bridato.lcc.dv.user.useruid.Folder(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).list(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, ids, recursive == null ? null : String.valueOf(recursive.booleanValue()), fields, limit == null ? null : limit.toString(), offset == null ? null : offset.toString(), sortOrder, null, factory.getExtraParams());
    }

}
