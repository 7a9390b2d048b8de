package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.shareuid.View;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$24 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // shareUid is given to the View constructor, and the call adds nothing beyond the access
      // token and content type.
      return (new View(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
   }
}
