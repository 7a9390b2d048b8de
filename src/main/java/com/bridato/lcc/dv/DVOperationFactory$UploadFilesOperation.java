package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.model.Files;
import com.bridato.rest.RESTOperation;

/**
 * Uploads the given files into a repository; the name field is used as the resource path.
 */
class DVOperationFactory$UploadFilesOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    Files files;
    String name;
    String folderId;
    String etag;
    String folderName;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // The etag, folder name and folder id are passed through unchanged, and null is sent
        // between files and folderName.
        return new com.bridato.lcc.dv.user.useruid.repository.repository.File(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, name, factory.locale).upload(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, files, null, folderName, folderId, etag, factory.getExtraParams());
    }


}
