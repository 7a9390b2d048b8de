/*
 * Event callbacks for streamed content: openStream returns a TOutputStream for two int keys,
 * writeData and handleText deliver content, and closeStream ends it.
 */
package com.vallevel.sync.client.engine.parser;

import java.io.IOException;

public interface IWbXmlEvent
{

    public abstract TOutputStream openStream(int i, int j)
        throws IOException;

    public abstract void writeData(byte abyte0[])
        throws IOException;

    public abstract boolean handleText(String s)
        throws IOException;

    public abstract void closeStream(int i, int j)
        throws IOException;
}
