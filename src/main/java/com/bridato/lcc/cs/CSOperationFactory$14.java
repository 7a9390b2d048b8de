package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.shareuid.Resources;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$14 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   String[] resourceIds;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // Same resource class as the paged listing, but called with the resourceIds array instead of
      // type, sort and paging values.
      return (new Resources(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.resourceIds, CSOperationFactory.getShareContentType());
   }
}
