package com.vallevel.sync.client.engine.parser;

/**
 * Holds no members.
 */
public class PARSERENUM$RetCode
{
}
