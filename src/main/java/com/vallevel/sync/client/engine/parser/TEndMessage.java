/*
 * Declares no members, so instances carry only their type.
 */
package com.vallevel.sync.client.engine.parser;

public class TEndMessage {
}
