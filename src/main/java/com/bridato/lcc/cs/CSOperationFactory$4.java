package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.ShareUid;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$4 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // This resource is keyed by shareUid alone, unlike the user-level ShareUid, which also takes
      // factory.userUid.
      return (new ShareUid(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, CSOperationFactory.getShareContentType());
   }
}
