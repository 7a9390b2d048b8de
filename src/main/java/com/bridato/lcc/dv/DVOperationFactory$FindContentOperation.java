package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.content.Query;
import com.bridato.rest.RESTOperation;

/**
 * Looks up server content that matches the local file at path.
 */
class DVOperationFactory$FindContentOperation extends DVOperationFactory$DVLCCOperation {


    Object token;
    LCCCallback callback;
    String path;
    DVOperationFactory factory;
    
    @Override
    public final RESTOperation buildOperation() throws Throwable {
        // content is looked up by the SHA-256 of the local file
        String sha2 = DVOperationFactory.computeSha256(factory.platform, path);
        // The lookup takes an array, and this sends a one-element array with just this file's
        // hash.
        return new Query(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null, factory.locale).search(false, token, new DVOperationFactory$DVRESTCallback(factory, callback), factory.clientId, new String[] {
            sha2
        }, factory.getExtraParams());
    }


}
