/*
 * Declares two integer queries, a position and a length, for an implementing writer.
 */
package com.vallevel.sync.client.engine.parser;

public interface IEncoderWriter
{

    public abstract int getPosition();

    public abstract int getLength();
}
