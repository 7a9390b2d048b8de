/*
 * Deletes one remote object, using the folder or the file endpoint depending on the object's type,
 * and reports success as a Boolean.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import retrofit.client.Response;

public class DeleteFileOrFolderCloudOperation extends CloudOperation {

    @Override
    protected final Object performOperation(Object... params) {
        // params[0] must be a StorageObject; its object id is what the delete call receives.
        StorageObject o = (StorageObject) params[0];
        Response response;

        if (o instanceof Folder) {
            response = api.deleteFolder(o.getObjId());
        } else {
            response = api.deleteFile(o.getObjId());
        }


        // Only a non-null response with status 200 counts as success; any other status gives
        // Boolean.FALSE.
        return (response != null && response.getStatus() == 200) ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected final Object processResult(Object result, Object... params) {
        return (Boolean) result;
    }

    public DeleteFileOrFolderCloudOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api) {
        super(log, configuration, authHelper, api);
    }

}
