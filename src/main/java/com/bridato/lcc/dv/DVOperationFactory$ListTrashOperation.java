package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Trash;
import com.bridato.rest.RESTOperation;

/**
 * Lists user-level trash contents, filtered by ids or name, with paging, sort order and optional
 * details.
 */
class DVOperationFactory$ListTrashOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String ids[];
    String name;
    Integer limit;
    Integer offset;
    String sortOrder;
    Boolean details;
    DVOperationFactory factory;
    
    @Override
    protected final RESTOperation buildOperation() throws Throwable {
        // Limit, offset and details each stay null when unset, so the server defaults apply.
        return new Trash(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).list(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, ids, name, limit == null ? null : limit.toString(), offset == null ? null : offset.toString(), sortOrder, details == null ? null : String.valueOf(details.booleanValue()), null, factory.getExtraParams());
    }


}
