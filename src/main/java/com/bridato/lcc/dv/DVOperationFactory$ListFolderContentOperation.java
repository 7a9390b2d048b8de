package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.folder.List;
import com.bridato.rest.RESTOperation;

/**
 * Lists folder content by parent id or path, with paging and an optional recursive walk.
 */
class DVOperationFactory$ListFolderContentOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String parentId;
    String fields;
    Boolean recursive;
    String path;
    Integer limit;
    Integer offset;
    String sortOrder;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Each boxed option (recursive, limit, offset) maps null to null and otherwise to its
        // string form.
        return new List(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).get(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), parentId, fields, recursive == null ? null : String.valueOf(recursive.booleanValue()), path, limit == null ? null : limit.toString(), offset == null ? null : offset.toString(), sortOrder, null, factory.getExtraParams());
    }

}
