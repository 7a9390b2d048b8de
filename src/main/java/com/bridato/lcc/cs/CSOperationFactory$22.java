package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.shareuid.Leave;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$22 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // No argument sits between the access token and the content type. shareUid goes only to the
      // constructor.
      return (new Leave(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
   }
}
