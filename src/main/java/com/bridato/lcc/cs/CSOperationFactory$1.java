package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$1 extends CSOperationFactory$CSLCCOperation {
   Object body;
   LCCCallback callback;
   String username;
   String password;
   String clientId;
   String deviceId;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // Sends the caller's credentials together with the factory's current access token. The
      // "defaultServer" setting is read again on every run.
      return (new Auth(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.username, this.password, this.clientId, this.deviceId, CSOperationFactory.getShareContentType());
   }
}
