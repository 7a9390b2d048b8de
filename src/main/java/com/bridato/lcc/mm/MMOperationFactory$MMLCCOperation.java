package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

abstract class MMOperationFactory$MMLCCOperation implements LCCOperation {

    LCCCallback callback;
    RESTOperation operation;

    /**
     * Building or running the operation never throws out of run(). Any Throwable goes to the
     * callback, and the built operation is kept in the field.
     */
    @Override
    public void run() {
        try {
            operation = createOperation();
            operation.run();
        } catch (Throwable e) {
            callback.onError(e);
        }

    }

    protected abstract RESTOperation createOperation() throws Throwable;

}
