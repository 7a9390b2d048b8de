package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Summary;
import com.bridato.rest.RESTOperation;

/**
 * Builds a summary request at one of two scopes, chosen by whether repositoryId is set.
 */
class DVOperationFactory$GetSummaryOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String fields;
    Boolean details;
    String path;
    String query;
    String sortOrder;
    String cursor;
    String mark;
    String ids[];
    Integer limit;
    Integer offset;
    String repositoryId;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // One callback instance is shared by both branches below.
        com.bridato.rest.RESTCallback restCallback = new DVOperationFactory$DVRESTCallback(factory, callback);
        // without a repository the summary covers the whole user
        if(repositoryId == null) {
            return new Summary(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).get(false, token, restCallback, factory.clientId, fields, sortOrder, details == null ? null : String.valueOf(details.booleanValue()), path, query, mark, cursor, limit == null ? null : limit.toString(), offset == null ? null : offset.toString(), ids, null, factory.getExtraParams());
        } else {
            // Repository-scoped summary: the ids filter is not passed here, so any ids are ignored
            // in this branch.
            return new com.bridato.lcc.dv.user.useruid.repository.repository.Summary(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, repositoryId, factory.locale).get(false, token, restCallback, factory.clientId, fields, sortOrder, details == null ? null : String.valueOf(details.booleanValue()), path, query, mark, cursor, limit == null ? null : limit.toString(), offset == null ? null : offset.toString(), null, factory.getExtraParams());
        }
    }


}
