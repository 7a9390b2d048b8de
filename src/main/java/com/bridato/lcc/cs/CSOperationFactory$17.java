package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.invite.invitekey.pin.Send;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$17 extends CSOperationFactory$CSLCCOperation {
   String inviteKey;
   Object body;
   LCCCallback callback;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // No PIN is supplied here. Null goes in the slot where the verify operation passes pinCode.
      return (new Send(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.inviteKey)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, CSOperationFactory.getShareContentType());
   }
}
