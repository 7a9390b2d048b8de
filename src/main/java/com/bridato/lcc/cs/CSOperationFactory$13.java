package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.shareuid.Resources;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$13 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   String type;
   String sortBy;
   String pageToken;
   String pageSize;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // pageSize and pageToken are passed as strings with no parsing here, so a non-numeric
      // pageSize is not caught at this point.
      return (new Resources(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.type, this.sortBy, this.pageToken, this.pageSize, null, CSOperationFactory.getShareContentType());
   }
}
