package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.invite.invitekey.pin.Verify;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$18 extends CSOperationFactory$CSLCCOperation {
   String inviteKey;
   Object body;
   LCCCallback callback;
   String pinCode;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // pinCode is sent as given. A null or empty pin is not rejected before the call.
      return (new Verify(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.inviteKey)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.pinCode, CSOperationFactory.getShareContentType());
   }
}
