package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.model.Notification;
import com.bridato.lcc.cs.shares.shareuid.Notifications;
import com.bridato.rest.RESTOperation;

class CSOperationFactory$16 extends CSOperationFactory$CSLCCOperation {
   String shareUid;
   Object body;
   LCCCallback callback;
   Notification notification;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // The Notification model object goes to the call without conversion here, and shareUid is
      // given only to the Notifications constructor.
      return (new Notifications(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.notification, CSOperationFactory.getShareContentType());
   }
}
