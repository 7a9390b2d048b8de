package com.vallevel.sync.client.engine.parser;

/**
 * Holds no members.
 */
public final class PARSERENUM
{
}
