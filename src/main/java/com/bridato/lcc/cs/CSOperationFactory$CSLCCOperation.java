package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

abstract class CSOperationFactory$CSLCCOperation implements LCCOperation {
   LCCCallback callback;
   RESTOperation operation;

   protected abstract RESTOperation createOperation() throws Throwable;

   @Override
   public void run() {
      try {
         // Stored before running, so the built request stays reachable afterwards. If building
         // throws, the field keeps its earlier value.
         this.operation = this.createOperation();
         this.operation.run();
      } catch (Throwable t) {
         // Failures while building or running the request go to the callback
         this.callback.onError(t);
      }
   }
}
