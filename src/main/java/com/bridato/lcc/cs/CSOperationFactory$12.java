package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$12 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   Resources resources;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // The resource class is written out in full because the field type Resources is the model
      // class with the same simple name.
      return (new com.bridato.lcc.cs.shares.shareuid.Resources(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.resources, CSOperationFactory.getShareContentType());
   }
}
