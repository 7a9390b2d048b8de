package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.invite.invitekey.Share;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$19 extends CSOperationFactory$CSLCCOperation {
   String inviteKey;
   Object body;
   LCCCallback callback;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // Keyed by inviteKey like the pin operations, and passes null in the slot after the access
      // token.
      return (new Share(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.inviteKey)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, CSOperationFactory.getShareContentType());
   }
}
