/*
 * Runs one of the factory's operations in two steps: the subclass's buildOperation supplies a REST
 * operation, which is kept in operation and then run. Any Throwable from either step goes to
 * callback.onError instead of propagating.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

abstract class DVOperationFactory$DVLCCOperation
    implements LCCOperation
{

    @Override
    public void run()
    {
        try
        {
            operation = buildOperation();
            operation.run();
        }
        catch(Throwable t)
        {
            callback.onError(t);
        }
    }

    protected abstract RESTOperation buildOperation() throws Throwable;

    RESTOperation operation;
    LCCCallback callback;
}
