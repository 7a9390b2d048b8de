package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$23 extends CSOperationFactory$CSLCCOperation {
   String tenantId;
   String orgId;
   String adminUid;
   Object body;
   LCCCallback callback;
   String filter;
   String sortBy;
   String createdAfter;
   String createdBefore;
   String offset;
   String limit;
   String pageToken;
   String fields;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // Every filter and paging value is a string passed through unchanged, unlike the general
      // share listing, which converts Date and Integer values itself. The class name is written in
      // full to tell it apart from the other Shares class.
      return (new com.bridato.lcc.cs.enterprise.tenant.tenantid.org.orgid.admin.adminuid.Shares(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.tenantId, this.orgId, this.adminUid)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.filter, this.sortBy, this.createdAfter, this.createdBefore, this.offset, this.limit, this.pageToken, this.fields, null, CSOperationFactory.getShareContentType());
   }
}
