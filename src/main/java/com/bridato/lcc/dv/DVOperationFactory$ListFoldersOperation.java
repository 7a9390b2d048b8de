package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Lists folders in the repository folderId, filtered by name and parent, with paging and sort
 * order.
 */
class DVOperationFactory$ListFoldersOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String name;
    String parentId;
    Boolean recursive;
    String sortOrder;
    Integer limit;
    Integer offset;
    String fields;
    String folderId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The boxed options (recursive, limit, offset) become null when unset and strings
        // otherwise.
        return new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, folderId, factory.locale).list(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, name, parentId, recursive == null ? null : String.valueOf(recursive.booleanValue()), sortOrder, limit == null ? null : limit.toString(), offset == null ? null : offset.toString(), fields, null, factory.getExtraParams());
    }


}
