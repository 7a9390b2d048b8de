package com.vallevel.sync.client.engine.engineclient;

/**
 * Outcome for one item, stored by id in TDataBaseParameters.addedResults and updatedResults.
 */
public class TSyncResult {
    public String itemId;
    public int statusCode;
    public int itemCount;
    public String errorMessage;
    /** Display text of the item and the operation (add, replace, delete) that gave the result. */
    public String info;
    public int operatorType;
}
