package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Downloads files from a folder; it passes true as the first flag, unlike the other operations.
 */
class DVOperationFactory$DownloadFilesOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String folderId;
    String ids[];
    Boolean thumbnail;
    String name;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The DVOperationFactory$DownloadFilesCallback callback receives this operation as well as the caller's
        // callback.
        return new com.bridato.lcc.dv.user.useruid.repository.repository.File(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, folderId, factory.locale).download(true, token, new DVOperationFactory$DownloadFilesCallback(this, callback), factory.clientId, ids, thumbnail == null ? null : String.valueOf(thumbnail.booleanValue()), name, null, factory.getExtraParams());
    }


}
