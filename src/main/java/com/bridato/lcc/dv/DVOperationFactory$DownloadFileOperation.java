package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * Downloads a single file by parent id and name, optionally as a thumbnail.
 */
class DVOperationFactory$DownloadFileOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String parentId;
    Boolean thumbnail;
    String name;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // Uses its own DVOperationFactory$DownloadFileCallback callback wrapper instead of DVRESTCallback.
        return new File(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).download(false, token, new DVOperationFactory$DownloadFileCallback(this, callback), parentId, name, thumbnail == null ? null : String.valueOf(thumbnail.booleanValue()), null, factory.getExtraParams());
    }


}
