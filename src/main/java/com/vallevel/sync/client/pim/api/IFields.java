package com.vallevel.sync.client.pim.api;

/**
 * The fields of a PIM list that are synced, with their attributes and components.
 */
public interface IFields {

	boolean isSupported(int fieldId, int attribute);

	boolean hasAttributes(int fieldId);

	String getFieldName(int fieldId);

	boolean[] getSupportedComponents(int fieldId);
}
