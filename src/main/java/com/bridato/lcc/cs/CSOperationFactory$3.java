package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

import java.util.Date;

class CSOperationFactory$3 extends CSOperationFactory$CSLCCOperation {
    Object body;
    LCCCallback callback;
    String filter;
    String sortBy;
    Date createdAfter;
    Date createdBefore;
    Integer limit;
    CSOperationFactory factory;

    @Override
    public final RESTOperation createOperation() throws Throwable {
        // Each optional value is converted only when non-null, so a missing date or limit is
        // passed as null instead of failing. A limit of 25 is sent as "25". Dates use
        // dateFormatPattern.
        return (new Shares(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, this.filter, this.sortBy, this.createdAfter != null ? this.factory.dateFormatter.format(this.createdAfter, CSOperationFactory.dateFormatPattern) : null, this.createdBefore != null ? this.factory.dateFormatter.format(this.createdBefore, CSOperationFactory.dateFormatPattern) : null, this.limit != null ? this.limit.toString() : null, null, CSOperationFactory.getShareContentType());
    }
}
