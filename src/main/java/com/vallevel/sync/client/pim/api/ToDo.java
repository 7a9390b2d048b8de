package com.vallevel.sync.client.pim.api;

/**
 * A to-do of a to-do list.
 */
public interface ToDo extends PIMItem {
}
