package com.vallevel.sync.client.pim.api;

import android.content.Context;
import android.database.Cursor;

import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BFields;

import java.util.List;
import java.util.Map;

/**
 * Extra fields (ids of 5000 and above) that a PIM item carries beside the provider's own, kept by
 * an additional store (uid, photo hash...).
 */
public interface IAdditionalPIM {

	void init(Context context);

	void configure(Map<String, String> args);

	int getType();

	void getFields(BFields fields);

	int supportedFieldsCount();

	boolean isSupported(int fieldId, int mode);

	boolean isCompound(int fieldId);

	int getFieldDataType(int fieldId);

	int getFilledFields(int[] filledFields, int offset);

	int countValues(int fieldId);

	int stringArraySize(int fieldId);

	int getAttributes(int fieldId, int index);

	String getString(int fieldId, int index);

	String[] getStringArray(int fieldId, int index);

	long getDate(int fieldId, int index);

	void setString(int fieldId, int attributes, int index, String value);

	void setStringArray(int fieldId, int attributes, int index, String[] value);

	void setDate(int fieldId, int attributes, int index, long value);

	void addBinary(int fieldId, int attributes, byte[] value, int offset, int length);

	void setPimItem(PIMItem pimItem);

	void load(PIMItem pimItem, IFields fields, TSyncItem syncItem, boolean isGetCommand);

	void save(String id, IFields fields, boolean isEvent, String extraId);

	void delete(String id);

	void loadContactData(PIMItem pimItem, Cursor cursor);

	void saveContactData(PIMItem pimItem, Cursor cursor, int rawContactId);

	void itemStatus(TSyncId syncId, int code);

	void batchModeStart(List<String> ids, IFields fields);

	void batchModeEnd();
}
