/*
 * Implements the library's Platform interface by forwarding each of its four getters (message
 * digest, file stream factory, encoder and file factory) to the Platform passed in.
 */
package com.minonia.auth.atp;

import com.bridato.lcc.platform.Encoder;
import com.bridato.lcc.platform.FileFactory;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

public class AtpPlatform implements Platform {

    private Platform delegate;

    /**
     * The delegate is stored as given; a null one fails on first use.
     */
    public AtpPlatform(final Platform delegate) {
        this.delegate = delegate;
    }

    @Override
    public final MessageDigest getMessageDigest(final String algorithm) {
        return delegate.getMessageDigest(algorithm);
    }

    @Override
    public final FileStreamFactory getFileStreamFactory() {
        return delegate.getFileStreamFactory();
    }

    @Override
    public final Encoder getEncoder() {
        return delegate.getEncoder();
    }

    @Override
    public final FileFactory getFileFactory() {
        return delegate.getFileFactory();
    }

}
