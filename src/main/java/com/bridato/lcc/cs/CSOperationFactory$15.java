package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.shareuid.Visibility;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$15 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   String visibility;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // visibility is passed as a plain string, and this code checks it against no set of allowed
      // values.
      return (new Visibility(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).put(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.visibility, CSOperationFactory.getShareContentType());
   }
}
