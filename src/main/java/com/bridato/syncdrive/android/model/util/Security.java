/*
 * Singleton that keeps an injected file input stream factory and a logger; its constructor only
 * stores them and it declares no further operations.
 */
package com.bridato.syncdrive.android.model.util;

import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Security
{

    private final CustomFileInputStreamFactory fileInputStreamFactory;

    private final Log log;

    /**
     * Constructor.
     *
     * @param fileInputStreamFactory {@link com.minonia.storage.factory.CustomFileInputStreamFactory}
     * @param log                    Logger
     */
    @Inject
    public Security(CustomFileInputStreamFactory fileInputStreamFactory, Log log) {
        this.fileInputStreamFactory = fileInputStreamFactory;
        this.log = log;

    }

}
