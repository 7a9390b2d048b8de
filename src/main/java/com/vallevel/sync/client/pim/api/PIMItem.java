package com.vallevel.sync.client.pim.api;

/**
 * An item of a PIMList (contact, event, to-do): fields addressed by id, each holding indexed
 * values of one type, with attributes.
 */
public interface PIMItem {

	/** Binary data type of a field. */
	int BINARY = 0;
	int BOOLEAN = 1;
	int DATE = 2;
	int INT = 3;
	int STRING = 4;
	int STRING_ARRAY = 5;

	/** Attribute value meaning "no attribute". */
	int ATTR_NONE = 0;

	PIMList getPIMList();

	String getId();

	long getAccountId();

	void commit(IFields fields, boolean flag) throws PIMException;

	boolean isModified();

	int[] getFields();

	int countValues(int field);

	int getAttributes(int field, int index);

	void removeValue(int field, int index);

	byte[] getBinary(int field, int index);

	void addBinary(int field, int attributes, byte[] value, int offset, int length);

	void setBinary(int field, int index, int attributes, byte[] value, int offset, int length);

	long getDate(int field, int index);

	void addDate(int field, int attributes, long value);

	void setDate(int field, int index, int attributes, long value);

	int getInt(int field, int index);

	void addInt(int field, int attributes, int value);

	void setInt(int field, int index, int attributes, int value);

	String getString(int field, int index);

	void addString(int field, int attributes, String value);

	void setString(int field, int index, int attributes, String value);

	boolean getBoolean(int field, int index);

	void addBoolean(int field, int attributes, boolean value);

	void setBoolean(int field, int index, int attributes, boolean value);

	String[] getStringArray(int field, int index);

	void addStringArray(int field, int attributes, String[] value);

	void setStringArray(int field, int index, int attributes, String[] value);

	String[] getCategories();

	int maxCategories();

	void addToCategory(String category);

	void removeFromCategory(String category);
}
