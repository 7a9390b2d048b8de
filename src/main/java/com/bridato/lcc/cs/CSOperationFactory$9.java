package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.model.Members;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$9 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   Members members;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // Written out in full because the field type Members is the model class, while the resource
      // Members is built here.
      return (new com.bridato.lcc.cs.shares.shareuid.Members(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.members, CSOperationFactory.getShareContentType());
   }
}
