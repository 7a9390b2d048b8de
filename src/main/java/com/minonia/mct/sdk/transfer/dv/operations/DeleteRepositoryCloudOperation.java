/*
 * Deletes the repository through api.deleteRepository and reports the outcome as a Boolean, TRUE
 * only when the response is non-null with status 200.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import retrofit.client.Response;

public class DeleteRepositoryCloudOperation extends CloudOperation {

    public DeleteRepositoryCloudOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api) {
        super(log, configuration, authHelper, api);
    }

    @Override
    protected final Object performOperation(Object... params) {
        String repositoryId[] = (String[]) params;
        Response response = api.deleteRepository();

        return (response != null && response.getStatus() == 200) ? Boolean.TRUE : Boolean.FALSE;

    }

    @Override
    protected final Object processResult(Object result, Object... params) {
        // Passes the Boolean from performOperation through unchanged.
        return (Boolean) result;
    }
}
