package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Search;
import com.bridato.rest.RESTOperation;

/**
 * Searches the user's content with a query, sort order, optional ids and paging.
 */
class DVOperationFactory$SearchOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String query;
    String sortOrder;
    String ids[];
    Integer limit;
    Integer offset;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Limit and offset stay null when unset, and are otherwise sent as decimal strings.
        return new Search(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).search(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, query, sortOrder, limit == null ? null : limit.toString(), offset == null ? null : offset.toString(), ids, null, factory.getExtraParams());
    }


}
