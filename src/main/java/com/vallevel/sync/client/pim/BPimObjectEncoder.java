/*
 * Connects a PIM item and its list to the BVObjectEncoder base. The getters feed field values to
 * the base during encoding, and the setters store decoded values back into the item. Field ids of
 * 5000 and above go to additionalPim when one is set; all others go to pimItem or pimList. The
 * encode and decode entry points must set pimItem, unsupportedFields and additionalPim's item
 * before handing off to encodeObject or decodeObject, because every accessor reads that shared
 * state. The CLASS field is mapped between the constructor's int codes and the strings PRIVATE,
 * PUBLIC and CONFIDENTIAL.
 */
package com.vallevel.sync.client.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.devices.android.AndroidDevice;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TUnsupportedField;
import com.vallevel.sync.client.pim.api.FieldFullException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;
import com.vallevel.tools.BUtils;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class BPimObjectEncoder extends BVObjectEncoder {
	private static boolean debugEnabled = BPimConnector.LOCAL_DEBUG ? true : false;
	
	/**
	 * VObject item we are parsing.
	 */
	protected PIMItem pimItem;
	
	/**
	 * Associated PIM list
	 */
	protected PIMList pimList;

	/**
	 * List of unsupported fields.
	 * @see TUnsupportedField
	 */
	protected List<TUnsupportedField> unsupportedFields;
	
	/**
	 * Stamped onto the field set that getFields builds.
	 */
	protected abstract String getObjectId();
	
	@Override
	protected abstract int getVersion();
	
	/**
	 * When non-null, handles every field id of 5000 and above in place of pimItem and pimList.
	 */
	protected ListIAdditionalPIM additionalPim;
	
	/**
	 * The id of the CLASS field and the int codes the list uses for its three values.
	 */
	protected int classFieldId, privateValue, publicValue, confidentialValue;
	
	public BPimObjectEncoder(PIMList p_PimList, String a_sNiceName, String version, int a_nClassFieldId, int a_nPrivateValue, int a_nPublicValue, int a_nConfidentialValue, Map<String, String> p_Domains) {
		super(a_sNiceName, version, p_Domains);
		this.pimList = p_PimList;
		
		classFieldId = a_nClassFieldId;
		privateValue = a_nPrivateValue;
		publicValue = a_nPublicValue;
		confidentialValue = a_nConfidentialValue;
	}
	
	/**
	 * For the CLASS field this returns null when there is no item or the stored int matches none
	 * of the three codes. The private code is tested first, so it wins if two codes are equal.
	 */
	@Override
	protected String getValue(int a_nType, int a_nFieldId, int a_nIndex) throws SyncException {
		// If CLASS field and value is private/public
		if(a_nFieldId == classFieldId) {
			String a_sValue = null;
			if(pimItem != null) {
				int nValue = pimItem.getInt(classFieldId, a_nIndex);
				if(nValue == privateValue)
					a_sValue = "PRIVATE";
				else if(nValue == publicValue)
					a_sValue = "PUBLIC"; 
				else if(nValue == confidentialValue)
					a_sValue = "CONFIDENTIAL"; 
						
			}
			return a_sValue;
		} else {
			return super.getValue(a_nType, a_nFieldId, a_nIndex);
		}
	}

	/**
	 * Built once and cached in the inherited fields member: device fields for this list and
	 * version are registered first, then any additional fields.
	 */
	@Override
	public final BFields getFields() {
  	if(fields == null) {
  		fields = new BFields(pimList, context);
  		fields.setObjectId(getObjectId());
  		
			// Called for effect before registration; its result is not kept.
			DeviceFactory.getInstance();
  		AndroidDevice.registerFields(pimList, fields, getVersion());
  		
  		if(additionalPim != null) {
  			additionalPim.getFields(fields);
  		}
  	}
  	
		return fields;
	}
	
	@Override
	protected int[] getFieldIds() {
		if(pimItem == null)
			return null;
		else
		{
			int[] fieldIds = pimItem.getFields();
			
			if(additionalPim != null) {
				int nCount = additionalPim.supportedFieldsCount();
				if(nCount > 0) {
					int[] finalFieldIds = new int[fieldIds.length + nCount];
					System.arraycopy(fieldIds, 0, finalFieldIds, 0, fieldIds.length);
					int n = additionalPim.getFilledFields(finalFieldIds, fieldIds.length);
					if(n < finalFieldIds.length) {
						int[] finalAndRealFieldIds = new int[n];
						for(int i=0; i<finalAndRealFieldIds.length; ++i) {
							finalAndRealFieldIds[i] = finalFieldIds[i];
						}
						
						fieldIds = finalAndRealFieldIds;
					} else {
						fieldIds = finalFieldIds;
					}
				}
			}

			return fieldIds;
		}
	}

	@Override
	protected void clearField(int a_nField) {
		if(pimItem != null) {
			try
			{
				int nCount = pimItem.countValues(a_nField);
				for(int i=0; nCount>i; ++i) {
					try
					{
						pimItem.removeValue(a_nField, 0);
					}
					catch(Exception a_Excn)
					{
						Log.e(CoreConfig.logTag, "SYNC - Exception while removing field : "+ pimList.getFieldLabel(a_nField), a_Excn);
					}
				}
			}catch(Exception a_Excn) {
				Log.e(CoreConfig.logTag, "SYNC - Exception while removing field", a_Excn);
			}
		}
	}
	
	@Override
	public int getDataType(int a_nFieldId) {
		int nType = 0;
		
		// maps the PIM data type of the field to the sync data type
		switch(additionalPim!=null&&a_nFieldId>=5000?additionalPim.getFieldDataType(a_nFieldId):pimList.getFieldDataType(a_nFieldId))
		{
			case 0:
				nType = 1;
				break;
			case 1:
				nType = 6;
				break;
			case 2:
				nType = 3;
				break;
			case 3:
				nType = 2;
				break;
			case 4:
				nType = 4;
				break;
			case 5:
				nType = 5;
				break;
		} 
		
		return nType;
	}

	@Override
	protected int countValues(int a_nClId) {
		// With no item this returns 0 and never consults additionalPim.
		return !(pimItem != null) ? 0 : (additionalPim!=null&&a_nClId>=5000?additionalPim.countValues(a_nClId):pimItem.countValues(a_nClId));
	}
	
	@Override
	protected int getAttributeCount(int a_nClId, int a_nAttributes) {
		return !(pimItem != null) ? 0 : 
			(additionalPim != null && a_nClId >= 5000 ?
					additionalPim.getAttributes(a_nClId, a_nAttributes) : pimItem.getAttributes(a_nClId, a_nAttributes));
	}

	@Override
	protected final byte[] getBinaryValue(int a_nClId, int a_nIndex) {
		return !(pimItem != null) ? null : pimItem.getBinary(a_nClId, a_nIndex);
	}
	
	@Override
	protected final int getIntValue(int a_nClId, int a_nIndex) {
		return !(pimItem != null) ? 0 : pimItem.getInt(a_nClId, a_nIndex);
	}

	@Override
	protected final long getDateValue(int a_nClId, int a_nIndex) {
		long date = 0L;

		if(pimItem != null)
		{	
			date = (additionalPim!=null&&a_nClId>=5000) ? 
					additionalPim.getDate(a_nClId, a_nIndex) : pimItem.getDate(a_nClId, a_nIndex);
			
			if(debugEnabled)
			{
				Log.d(CoreConfig.logTag, "SYNC - the field " + a_nClId + " returns the date " + date);
			}
		}
		return date;
	}
	
	@Override
	protected final String getStringValue(int a_nClId, int a_nIndex) {
		return !(pimItem != null) ? null : additionalPim!=null&&a_nClId>=5000 ?
				additionalPim.getString(a_nClId, a_nIndex) : pimItem.getString(a_nClId, a_nIndex);
	}

	@Override
	protected final boolean isGrouping(int a_nClId) {
		return !(pimList != null) ? false : pimList.isGroupingField(a_nClId);
	}

	@Override
	public final int getGroupingField(int a_nClId) {
		return !(pimList != null) ? -1 : pimList.getGroupingField(a_nClId, getFields());
	}
	
	@Override
	protected final int groupingArrayPos(int a_nClId, int a_nClSubId) {
		return !(pimList != null) ? -1 : pimList.groupingArrayPos(a_nClId, a_nClSubId, getFields());
	}
	
	@Override
	public final int stringArraySize(int a_nClId) {
		return !(pimList != null) ? -1 : pimList.stringArraySize(a_nClId);
	}

	@Override
	protected final String[] getStringArrayValue(int a_nClId, int a_nAttributes) {
		return !(pimItem != null) ? null :
			additionalPim!=null&&a_nClId>=5000 ? additionalPim.getStringArray(a_nClId, a_nAttributes) :
			pimItem.getStringArray(a_nClId, a_nAttributes);
	}
	
	@Override
	protected final String getBooleanValue(int a_nClId, int a_nIndex) {
		// Yields the text "true" or "false", or null when there is no item.
		return !(pimItem != null) ? null : String.valueOf(pimItem.getBoolean(a_nClId, a_nIndex));
	}

	@Override
	protected void setIntValue(int a_nClId, int a_nAttributes, String a_sValue) {
		// If CLASS field and value is private/public
		if(a_nClId == classFieldId) {
			// Do nothing if we have to import null contact
			if(a_sValue != null && a_sValue.length() != 0) {
				try {
					if ("PRIVATE".equalsIgnoreCase(a_sValue.trim())) {
		        pimItem.addInt(classFieldId, a_nAttributes, privateValue);
					} else if ("PUBLIC".equalsIgnoreCase(a_sValue.trim())) {
						pimItem.addInt(classFieldId, a_nAttributes, publicValue);
					} else if("CONFIDENTIAL".equalsIgnoreCase(a_sValue.trim())) {
						pimItem.addInt(classFieldId, a_nAttributes, confidentialValue);
					} else if(debugEnabled) {
						Log.d(CoreConfig.logTag, "SYNC - The value " + a_sValue + " is not a valid value for the CLASS field");
					}
				} catch(FieldFullException a_Excn) {
					Log.e(CoreConfig.logTag, "SYNC - Max nb of values reached for field " + classFieldId + " attributes " + a_nAttributes, a_Excn);
				}
			}
		} else {
			// Do nothing if we have to import null contact
			if(a_sValue != null && a_sValue.length() != 0) {
				// A non-numeric value is logged and the field is skipped.
				int a_nInt;
				try {
					a_nInt = Integer.parseInt(a_sValue);
				} catch(NumberFormatException a_Excn) {
					Log.e(CoreConfig.logTag, "", a_Excn);
					return;
				}
				try
				{
					pimItem.addInt(a_nClId, a_nAttributes, a_nInt);
				} catch(FieldFullException a_Excn)
				{
					Log.e(CoreConfig.logTag, "", a_Excn);
				}
			}
		}
	}

	/**
	 * Receives the field id so a subclass can choose a format per field; this version ignores it.
	 */
	protected Date parseDate(String a_sValue, int nFieldId) {
		return BUtils.parseTimestampWithOptions(a_sValue, false, false);
	}
	
  @Override
	protected void setDateValue(int a_nClId, int a_nAttributes, String a_sValue) {
  	// Do nothing if we have to import null contact
  	if(a_sValue != null && a_sValue.length() != 0) {
			try {
				Date date = parseDate(a_sValue, a_nClId);
				// The field is skipped if parseDate returns null or throws for an unparsable value.
				if(date == null)
					return;
				long lDate = date.getTime();
				if (additionalPim==null || (a_nClId < 5000))
					pimItem.addDate(a_nClId, a_nAttributes, lDate);
				else
					additionalPim.setDate(a_nClId, 0, a_nAttributes, lDate);

				if(debugEnabled) {
					Log.d(CoreConfig.logTag, "SYNC - date of field " + a_nClId + "/" + getFieldName(a_nClId) + " set to " + lDate);
				}
			} catch (FieldFullException a_Excn) {
				Log.e(CoreConfig.logTag, "", a_Excn);
			} catch (IllegalArgumentException a_Excn) {
				Log.e(CoreConfig.logTag, "", a_Excn);
			} catch (UnsupportedFieldException a_Excn) {
				Log.e(CoreConfig.logTag, "", a_Excn);
			}	
		}
	}

  @Override
	protected void setStringValue(int a_nClId, int a_nAttributes, String a_sValue) {
		if (additionalPim == null || (a_nClId < 5000)) {
			try
			{
				pimItem.addString(a_nClId, a_nAttributes, a_sValue);
			} catch(FieldFullException a_Excn)
			{
				try
				{
					pimItem.setString(a_nClId, 0, a_nAttributes, a_sValue);
				}catch(Exception a_ExcnEx)
				{
					Log.e(CoreConfig.logTag, "SYNC - encoder.pim.BPimObjectEncoder.java.setString --> setString() failed with Excn: ", a_Excn);
				} 
				Log.e(CoreConfig.logTag, "SYNC - "
						+ "Max nb of values reached for field " + a_nClId + " attributes " + a_nAttributes, a_Excn);
			}		
		} else {
			additionalPim.setString(a_nClId, 0, a_nAttributes, a_sValue);
		}
	}

  @Override
	protected void setStringArrayValue(int a_nClId, int a_nAttributes, String[] a_sValue) {
  	// ajout du test de null pour les fields en fin de liste, sinon => NullPointerException
  	boolean lContainsValue = false;
    if(a_sValue!=null) {
			for(int i = 0;i<a_sValue.length; ++i) {
				if(a_sValue[i]!=null
				&& a_sValue[i].length()>0) {
					lContainsValue = true;
					break;
				}
			}
    }

  	if (lContainsValue)
  	{
			String sValue[];
			int nStringArraySize;
			if(additionalPim!=null&&a_nClId>=5000) {
				nStringArraySize = additionalPim.stringArraySize(a_nClId);
			} else {
				nStringArraySize = pimItem.getPIMList().stringArraySize(a_nClId);
				if(a_sValue.length > nStringArraySize) {
					// one more element when the grouping field of the item's list is supported
					PIMList itemPimList = pimItem.getPIMList();
					if(isSupported(itemPimList == null ? -1 : itemPimList.getGroupingField(a_nClId, getFields()), 0)) {
						++nStringArraySize;
					}
				}
			}
			
			if(nStringArraySize > 0)
			{
				sValue = new String[nStringArraySize];
				for(int i=0; i<nStringArraySize; i++)
				{
					if(i < a_sValue.length && a_sValue[i] != null && a_sValue[i].length() > 0)
					{
						sValue[i] = a_sValue[i];
					}
					else
					{
						sValue[i] = null;
					}
				}
				try
				{
					if (additionalPim==null || (a_nClId < 5000))
						pimItem.addStringArray(a_nClId, a_nAttributes, sValue);
					else
						additionalPim.setStringArray(a_nClId, 0, a_nAttributes, sValue);
				} catch(FieldFullException a_Excn)
				{
					Log.e(CoreConfig.logTag, "SYNC - Max nb of values reached for field " + a_nClId + " attributes " + a_nAttributes, a_Excn);
				}
			}
		}
	}

  @Override
	protected void setBooleanValue(int a_nClId, int a_nAttributes, String a_sValue) {
		check:
		{
			// Do nothing if we have to import null contact
			if(a_sValue == null || a_sValue.length() == 0)
			{
				break check;
			}
			
			if(pimList.isSupportedField(a_nClId))
			{
				try
				{
					pimItem.addBoolean(a_nClId, a_nAttributes, Boolean.parseBoolean(a_sValue));
				} catch(FieldFullException a_Excn)
				{
					try
					{
						pimItem.setBoolean(a_nClId, 0, a_nAttributes, Boolean.parseBoolean(a_sValue));
					}catch(Exception a_ExcnEx)
					{
						Log.e(CoreConfig.logTag, "SYNC - encoder.pim.BPimObjectEncoder.java.setString --> setBoolean() failed with Excn: ", a_Excn);
					} 
					Log.e(CoreConfig.logTag, "SYNC - encoder.pim.BPimObjectEncoder.java ", a_Excn);
					if(debugEnabled)
					{
						Log.d(CoreConfig.logTag, "SYNC - "
								+ "Max nb of values reached for field " + a_nClId + " attributes " + a_nAttributes);
					}
				}
			}
			else
			{
				Log.w(CoreConfig.logTag, "setBoolean: unsupported field " + a_nClId);
			}
		}
	}

	@Override
	protected final void setBinaryValue(int a_nClId, int a_nAttributes, byte a_sValue[]) {
		check:
		{
			// Do nothing if we have to import null contact
			if(a_sValue == null || a_sValue.length == 0)
			{
				break check;
			}
			
			int a_nOffset = 0;
			int a_nLength = a_sValue.length;
			
			try
			{
				pimItem.addBinary(a_nClId, a_nAttributes, a_sValue, a_nOffset, a_nLength);
			} catch(FieldFullException a_Excn)
			{
				Log.e(CoreConfig.logTag, "setBinary ", a_Excn);
			} catch(IllegalArgumentException a_Excn)
			{
				Log.e(CoreConfig.logTag, "setBinary ", a_Excn);
			} catch(UnsupportedFieldException a_Excn)
			{
				Log.e(CoreConfig.logTag, "setBinary ", a_Excn);
			}
		}
	}
  
	/**
	 * Sets only pimItem, so unsupportedFields and additionalPim's item keep whatever an earlier
	 * call set.
	 */
	public byte[] encode(PIMItem a_VObject) throws SyncException {
		this.pimItem = a_VObject;
		return encodeObject();
	}
  
	@Override
	protected final void addUnsupportedField(TField field, int nbBytesRead, int linesOffset, int lineReturnLength) {
		if(unsupportedFields != null && !"END".equals(field.name) && !"BEGIN".equals(field.name) && !"VERSION".equals(field.name)) {
			TUnsupportedField unsupportedField = new TUnsupportedField();
			unsupportedField.fieldName = field.name;
			unsupportedField.fieldType = field.type;
			unsupportedField.maxSize = nbBytesRead;
			unsupportedField.minSize = linesOffset;
			unsupportedField.errorCode = lineReturnLength;
			unsupportedFields.add(unsupportedField);
		}
	}

	/**
	 * Returns whatever encodeObject returns after writing into outputBytes.
	 */
	public final int encode(boolean p_bOnlyBase, byte outputBytes[], PIMItem a_VObject, List<TUnsupportedField> unsupportedFields) throws SyncException {
  	this.pimItem = a_VObject;
  	this.unsupportedFields = unsupportedFields;

		if(additionalPim!=null)
			additionalPim.setPimItem(a_VObject);

		return encodeObject(p_bOnlyBase, outputBytes);
  }
	
	/**
	 * Reads data into a_VObject, the counterpart of encode; fields that cannot be stored go to
	 * unsupportedFields.
	 */
	public final void decode(boolean p_bUpdate, byte[] data, PIMItem a_VObject, List<TUnsupportedField> unsupportedFields) throws SyncException {
		this.pimItem = a_VObject;
		this.unsupportedFields = unsupportedFields;

		if(additionalPim!=null)
			additionalPim.setPimItem(a_VObject);

		decodeObject(p_bUpdate, data);
	}

	@Override
	protected final String formatDate(long l) {
		return BUtils.formatTimestampWithOptions(l, true, false, false);
	}

	@Override
	protected void writeExtra(int[] a_VObjectFieldIds, OutputStream out, int nNbBytesEncoded) throws SyncException {	
	}
	
	@Override
	protected boolean isCompound(int fieldId) {
		return additionalPim != null && additionalPim.isCompound(fieldId);
	}

	@Override
	public boolean isSupported(int nFieldId, int nAttributes) {
		return additionalPim!=null&&nFieldId>=5000 ? additionalPim.isSupported(nFieldId, nAttributes) : super.isSupported(nFieldId, nAttributes);
	}
}
