package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.shareuid.Members;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$11 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   String[] memberIds;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // memberIds is read when run() executes, not when this operation is built, so later changes
      // to it are sent.
      return (new Members(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).delete(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.memberIds, CSOperationFactory.getShareContentType());
   }
}
