package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.model.Share;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$6 extends CSOperationFactory$CSLCCOperation {
   Object body;
   LCCCallback callback;
   Share share;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // The owner is factory.userUid, not a value of this operation, so every call targets the
      // factory's user.
      return (new com.bridato.lcc.cs.user.useruid.Shares(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.factory.userUid)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.share, CSOperationFactory.getShareContentType());
   }
}
