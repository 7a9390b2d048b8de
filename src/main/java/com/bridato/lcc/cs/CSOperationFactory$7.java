package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.user.useruid.shares.ShareUid;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$7 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // Both factory.userUid and shareUid go to the constructor. userUid is read from the factory
      // at run time.
      return (new ShareUid(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.factory.userUid, this.shareUid)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
   }
}
