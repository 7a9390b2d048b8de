package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.auth.Refresh;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$2 extends CSOperationFactory$CSLCCOperation {
   Object body;
   LCCCallback callback;
   String refreshToken;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // The refresh token comes from this operation, and the factory's current access token is
      // still sent alongside it.
      return (new Refresh(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.refreshToken, CSOperationFactory.getShareContentType());
   }
}
