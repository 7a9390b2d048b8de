package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.cs.shares.Count;
import com.bridato.rest.RESTOperation;

import java.util.Date;

class CSOperationFactory$8 extends CSOperationFactory$CSLCCOperation {
   Object body;
   LCCCallback callback;
   String filter;
   String sortBy;
   Date createdAfter;
   Date createdBefore;
   CSOperationFactory factory;

   @Override
   public final RESTOperation createOperation() throws Throwable {
      // Dates are handled as in the share listing: a null date stays null, and any other date uses
      // dateFormatPattern. Unlike the listing, no limit argument is taken.
      return (new Count(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).get(false, this.body, new CSOperationFactory$CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.filter, this.sortBy, this.createdAfter != null ? this.factory.dateFormatter.format(this.createdAfter, CSOperationFactory.dateFormatPattern) : null, this.createdBefore != null ? this.factory.dateFormatter.format(this.createdBefore, CSOperationFactory.dateFormatPattern) : null, null, CSOperationFactory.getShareContentType());
   }
}
