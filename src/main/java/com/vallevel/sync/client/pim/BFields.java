/*
 * Keeps a per-object table of PIM fields with their attributes, numbered components and a PREF
 * flag, each carrying an isSupported flag, and persists which of them are supported. Registration
 * goes through registerField, addAttributes, setComponents and setPreferred, which check ids
 * against the PIMList. Lookups go by id through _fieldsById or by name through fieldsByName, and
 * both point at the same TField objects. Supported flags are cleared by resetSupported, set again
 * by name through the setSupported* methods, written by save to an app-private file named by
 * objectId, and read back by load through readState. save only writes after resetSupported has run
 * (directly or through load), and objectId must be set before load or save.
 */
package com.vallevel.sync.client.pim;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class BFields implements IFields, Serializable{
	private static final long serialVersionUID = 4994501093376705463L;
	/**
	 * Marker id written into a field's attribute list when the field both declares PREF and has it
	 * supported; readState treats it as PREF only when no registered attribute has this id.
	 */
	public static final int ATTR_PREFERRED = 0x0080;

	/**
	 * Read once at class initialisation from BPimConnector.LOCAL_DEBUG; it guards the verbose
	 * Log.d calls in load and save.
	 */
	private static boolean debugLogging = BPimConnector.LOCAL_DEBUG;
	/**
	 * Primary index keyed by field id; SparseArray keeps its keys sorted, so getSupportedFields,
	 * resetSupported and writeState walk fields in ascending id order.
	 */
	private SparseArray<TField> _fieldsById;
	/**
	 * Second index over the same TField objects, keyed by field name, used by the name-based
	 * lookups and the setSupported* methods.
	 */
	private transient HashMap<String, TField> fieldsByName;
	/**
	 * Set by resetSupported and cleared after a successful save; save returns early while it is
	 * false.
	 */
	private transient boolean changed;
	private transient PIMList pimList;	
	private transient String objectId;
	private transient Context context;
	private transient boolean compatMode;
	/**
	 * Set true at the start of load and cleared when reading throws or when the stored record
	 * restores no registered field.
	 */
	private transient boolean loadSuccessful;
	/**
	 * Name given to an attribute that has none of its own; getAttributesName reports it as null,
	 * getAttributesId looks a null name up under it, and resetSupported never clears its flag.
	 */
	public static final String EMPTY_ATTRIBUTE_NAME = "EMPTY-ATTR-NAME";
	/**
	 * Id, name and supported flag shared by fields, attributes and components; for a component the
	 * id is its position in the components array.
	 */
	private static class TNamedId{
		int id;
		String name;
		boolean isSupported;

		TNamedId(int id, String name, boolean isSupported){
			this.id = id;
			this.name = name;
			this.isSupported = isSupported;
		}
	}
	/**
	 * preferred means the field can carry PREF, preferredSupported means PREF was reported
	 * supported, and extended marks fields added without the PIMList check. Extended attributes
	 * are kept in extendedAttributesByName, where one name may hold several ids, and not in
	 * attributesByName.
	 */
	private static class TField{
		TNamedId namedId;
		SparseArray<TNamedId> attributesById;
		HashMap<String, TNamedId> attributesByName;
		TNamedId[] components;
		boolean preferred;
		boolean preferredSupported;
		boolean extended;
		HashMap<String, ArrayList<TNamedId>> extendedAttributesByName;
	}

	public BFields(PIMList pimList, boolean compatMode){
		// The list's parameters object must be an Android Context; it is later used for
		// openFileInput and openFileOutput.
		this.context = (Context) pimList.getParameters();
		this.pimList = pimList;
		this.compatMode = compatMode;
		_fieldsById = new SparseArray<TField>();
		fieldsByName = new HashMap<String, TField>();
	}
	public boolean isLoadSuccessfully(){
		return loadSuccessful;
	}
	public void setObjectId(String name){
		this.objectId = name;
	}
	public boolean addField(int id, String name){
		return registerField(id, name, false);
	}
	
	public boolean addExtendedField(int id, String name)
	{
		return registerField(id, name, true);
	}
	
	/**
	 * Returns false for an empty name, a negative id or, unless extended, an id the PIMList does
	 * not support. A repeated id or name replaces the entry in that index only, so re-registering
	 * id 5 under a new name leaves the old name mapped to the old TField. New fields start
	 * supported, without PREF.
	 */
	private boolean registerField(int id, String name, boolean isExtended)
	{
		boolean ret = false;
		if (name == null || name.length() <= 0)
		{
			//cannot add without a name
		}
		else if (id < 0 || (isExtended == false && pimList.isSupportedField(id) == false))
		{
			//cannot add unsupported fields
		}
		else
		{
			TField f = new TField();
			f.namedId = new TNamedId(id, name, true);
			f.preferred = false;
			f.preferredSupported = false;
			f.extended = isExtended;
			
			_fieldsById.put(id, f);
			fieldsByName.put(name, f);
			ret = true;
		}
		return ret;
	}
	public boolean addAttributes(int fieldId, int attributeId, String name){
		return addAttributes(fieldId, attributeId, name, false);
	}
	public boolean addAttributes(int fieldId, int attributeId, String name, boolean isExtended){
		boolean ret = false;
		if (fieldId < 0 || attributeId < 0 || name == null || name.length() <= 0){
		}else{
			// SparseArray.get takes an int, so the Integer is unboxed; an unregistered field makes
			// the method return false.
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f != null){
				//check for supportability
				int attributesSupported = 0;
				// attributesSupported stays 0 unless attributeId is in the PIMList's list, so the
				// check below accepts a listed id or attributeId 0 (0 == 0 even with a null list).
				// Example: list {1, 8} accepts 8 and rejects 4.
				int []supportedAttributes = pimList.getSupportedAttributes(fieldId);
				if (supportedAttributes != null){
					for (int i = 0; i < supportedAttributes.length; i++){
						if (attributeId == supportedAttributes[i]){
							attributesSupported = supportedAttributes[i];
							break;
						}
					}
				}else{
					attributesSupported = 0;
				}
				if (attributesSupported == attributeId){
					TNamedId attr = new TNamedId(attributeId, name, true);
					if (f.attributesById == null){
						f.attributesById = new SparseArray<TNamedId>();
					}
					// Both plain and extended attributes go into attributesById, where a repeated
					// attribute id replaces the earlier entry.
					f.attributesById.put(attributeId, attr);
					if (isExtended)
					{
						if (f.extendedAttributesByName == null)
						{
							f.extendedAttributesByName = new HashMap<String, ArrayList<TNamedId>>();
						}
						// Several extended attributes may share one name, so each name keeps a
						// list and setSupportedAttributes marks every entry in it.
						ArrayList<TNamedId> vals = f.extendedAttributesByName.get(name);
						if (vals == null)
						{
							vals = new ArrayList<BFields.TNamedId>();
							f.extendedAttributesByName.put(name, vals);
						}
						vals.add(attr);
					}
					else
					{
						if (f.attributesByName == null){
							f.attributesByName = new HashMap<String, TNamedId>();
						}
						// A repeated plain name replaces the earlier attribute in this map.
						f.attributesByName.put(name, attr);
					}
					ret = true;
				}
			}//else cannot putAttribute because field doesn't exists
		}
		return ret;
	}
	public boolean setComponents(int fieldId, String[] componentsNameList){

		boolean ret = false;
		if (fieldId < 0 || componentsNameList == null){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f != null){
				// Replaces any earlier components; each component's id is its index, so names
				// {"A","B","C"} get ids 0, 1 and 2, and all start supported.
				f.components = new TNamedId[componentsNameList.length];
				for (int i = 0; i<componentsNameList.length; i++){
					f.components[i] = new TNamedId(i, componentsNameList[i], true);
				}
				ret = true;
			}
		}
		return ret;
	}
	public boolean setPreferred(int fieldId, boolean isSupported){
		boolean ret = false;
		if (fieldId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null){
			}else{
				// Only records that the field can carry PREF; hasPreferred also needs
				// preferredSupported, which setSupportedAttributes or readState sets.
				f.preferred = isSupported;
				ret = true;
			}
		}
		return ret;
	}
	public boolean hasPreferred(int fieldId, int attributeId){
		boolean ret = false;
		if (fieldId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null){
			}else{
				ret = f.preferred && f.preferredSupported;
			}
		}
		return ret;
	}
	@Override
	public boolean isSupported(int fieldId, int attribute){
		boolean ret = false;
		if (fieldId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null || f.namedId == null || f.namedId.isSupported == false){
			}else{
				// Attribute 0 stands for the field itself, so it only needs the field's own flag.
				if (attribute == 0){
					ret = true;
				}else{
					if (f.attributesById == null)
					{
						ret = false;
					}
					else
					{
						TNamedId attributeWithId = f.attributesById.get(Integer.valueOf(attribute));
						ret = attributeWithId==null?false:attributeWithId.isSupported;
					}
				}
			}
		}
		return ret;		
	}
	@Override
	public boolean hasAttributes(int fieldId){
		boolean ret = false;
		if (fieldId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null || f.namedId == null || f.namedId.isSupported == false){
			}else{
				// True as soon as any attribute is registered, whether or not it is currently
				// supported.
				ret = f.attributesById != null;
			}
		}
		return ret;		
	}
	public boolean isExtended(int fieldId)
	{
		boolean ret = false;
		if (fieldId < 0){
		}else{
			ret = false;
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f != null){
				ret = f.extended;
			}
		}
		return ret;		
	}
	@Override
	public String getFieldName(int fieldId){
		String ret = null;
		if (fieldId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null){
			}else{
				// A negative or unregistered id gives null.
				ret = f.namedId.name;
			}
		}
		return ret;		
	}
	public int getFieldId(String fieldName){
		int ret = -1;
		if (fieldName == null || fieldName.length() <= 0){
		}else{
			TField f = fieldsByName.get(fieldName);
			if (f == null){
			}else{
				// An empty or unknown name gives -1.
				ret = f.namedId.id;
			}
		}
		return ret;		
	}
	public String getAttributesName(int fieldId, int attributeId){
		String ret = null;
		if (fieldId < 0 || attributeId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null){
			}else if (f.attributesById == null){
			}else{
				TNamedId attr = f.attributesById.get(Integer.valueOf(attributeId));
				if (attr == null){
				}else{
					ret = attr.name;
					// The placeholder name is reported as null, the reverse of getAttributesId,
					// which looks a null name up as EMPTY_ATTRIBUTE_NAME.
					if (ret.equals(BFields.EMPTY_ATTRIBUTE_NAME))
						ret = null;
				}
			}
		}
		return ret;		
	}
	public int getAttributesId(String fieldName, String attributesName){
		int ret = -1;
		// A null attribute name presets the result to 0, so when the field is unknown or has no
		// named attributes the caller gets 0, the field itself, rather than -1.
		if (attributesName == null){
			ret = 0;
		}
		if (fieldName == null || fieldName.length() <= 0){
		}else{
			TField f = fieldsByName.get(fieldName);
			if (f == null){
			}else if (f.attributesByName == null){
			}else{
				TNamedId attr = findAttribute(f, attributesName == null ? BFields.EMPTY_ATTRIBUTE_NAME : attributesName);
				if (attr == null){
				}else{
					ret = attr.id;
				}
			}
		}
		return ret;		
	}
	// Looks up an attribute by name; for a name "A,B" the order "B,A" is tried too
	private static TNamedId findAttribute(TField field, String key)
	{
		// Exact match first; the swapped lookup uses only the first two comma-separated parts, so
		// "HOME,VOICE" also finds an attribute registered as "VOICE,HOME".
		TNamedId ret = field.attributesByName.get(key);
		if (ret == null && key.indexOf(',') != -1)
		{
			String[] vals = key.split(",");
			StringBuilder builder = new StringBuilder(key.length());
			builder.append(vals[1]).append(',').append(vals[0]);
			ret = field.attributesByName.get(builder.toString());
		}
		return ret;
	}
	public int[] getSupportedFields(){
		int[] ret = null;
		ArrayList<TNamedId> fields = null;
		if (_fieldsById == null){
		}else if (_fieldsById.size() <= 0){
		}else{
			// Only fields whose own flag is set count; ids come out in ascending order, and the
			// result is null rather than empty when none qualify.
			fields = new ArrayList<TNamedId>();
			for (int i = 0; i < _fieldsById.size(); i++){
				TField f = _fieldsById.valueAt(i);
				if (f == null){
				}else if (f.namedId == null){
				}else if (f.namedId.isSupported == false){
				}else{
					fields.add(f.namedId);
				}
			}
			if (fields.size() <= 0){
			}else{
				ret = new int[fields.size()];
				int i = 0;
				for (TNamedId f: fields){
					ret[i++] = f.id;
				}
			}
		}
		return ret;		
	}
	@Override
	public boolean[] getSupportedComponents(int fieldId){
		boolean []ret = null;
		if (fieldId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null){
			}else if (f.components == null || f.components.length <= 0){
			}else{
				// One flag per component index; a null slot stays false.
				ret = new boolean[f.components.length];
				for (int i = 0; i < f.components.length; i++){
					if (f.components[i] != null){
						ret[i] = f.components[i].isSupported;
					}
				}
			}
		}
		return ret;		
	}
	public String[] getSupportedComponentsName(int fieldId){
		String []ret = null;
		if (fieldId < 0){
		}else{
			TField f = _fieldsById.get(Integer.valueOf(fieldId));
			if (f == null){
			}else if (f.components == null || f.components.length <= 0){
			}else{
				// The first pass counts supported components so the array is sized exactly, and
				// the second fills it in index order; null when none are supported.
				int j = 0;
				for (int i =0; i < f.components.length; i++){
					if (f.components[i] != null && f.components[i].isSupported){
						j++;
					}
				}
				if (j == 0){
				}else{
					ret = new String[j];
					j = 0;
					for (int i =0; i < f.components.length; i++){
						if (f.components[i] != null && f.components[i].isSupported){
							ret[j++] = f.components[i].name;
						}
					}
				}
			}
		}
		return ret;		
	}
	public String[] getFieldsList(){
		String []ret = null;
		if (fieldsByName == null){
		}else{
			// HashMap values have no set order, so the names come back in no particular order.
			Collection<TField> values = fieldsByName.values();
			if (values == null){
			}else{
				ArrayList<String> names = new ArrayList<String>();
				Iterator<TField> it = values.iterator();
				if (it == null){
				}else{
					while (it.hasNext()){
						TField field = it.next();
						if (field == null){
						}else if (field.namedId == null){
						}else if (field.namedId.name == null){
						}else if (field.extended == false && pimList.isSupportedField(field.namedId.id) == false)
						{
						}
						else{
							// Extended fields are listed whatever the PIMList says, plain fields
							// only if the PIMList supports them; the isSupported flags play no
							// part here.
							names.add(field.namedId.name);
						}
					}
					if (names.size() <= 0){
					}else{
						ret = new String[names.size()];
						names.toArray(ret);
					}
				}
			}
		}
		return ret;		
	}
	public String[] getAttributesList(String fieldName){
		String []ret = null;
		// The field name must be registered, since f is used without a null check.
		TField f = fieldsByName.get(fieldName);
		if (f.attributesByName == null)
		{
		}
		else
		{
			Collection<TNamedId> values = f.attributesByName.values();
			if (values == null){
			}else{
				Iterator<TNamedId> it = values.iterator();
				if (it == null)	{
				}else{
					// An empty or null PIMList list yields null, even for a field that declares
					// PREF.
					int[] pimAttrList = pimList.getSupportedAttributes(f.namedId.id);
					if (pimAttrList == null || pimAttrList.length <= 0){
					}else{
						// mask is the OR of all listed attribute ids, and an attribute is kept
						// only if every bit of its id is in the mask. Example: list {1, 8} gives
						// mask 9, so ids 1, 8 and 9 are kept and 16 is dropped.
						int mask = 0x0000;
						for (int i = 0; i< pimAttrList.length; i++)
							mask |= pimAttrList[i];

						//Filter attributes from PIM list, when pim.list define only certain attributes
						ArrayList<String> names = new ArrayList<String>();
						while (it.hasNext()){
							// Only plain attributes from attributesByName are listed; extended
							// ones never appear, and the placeholder name is skipped.
							TNamedId attribute = it.next();
							if (attribute == null){
							}else if (attribute.name == null){
							}else if (attribute.name.equals(BFields.EMPTY_ATTRIBUTE_NAME)){
							}else if ((attribute.id & mask) != attribute.id){
							}else{
								names.add(attribute.name);
							}
						}
						if (f.preferred){
							// PREF is appended last whenever the field declares it, whether or not
							// preferredSupported is set.
							names.add("PREF");
						}
						if (names.size() <= 0){
						}else{
							ret = new String[names.size()];
							names.toArray(ret);
						}
					}
				}
			}
		}
		return ret;		
	}
	public String[] getComponentsList(String fieldName){
		String []ret = null;
		TField f = fieldsByName.get(fieldName);
		// The field name must be registered. PREF comes first here, then component names in index
		// order that the PIMList accepts as array elements.
		if (f.components == null && f.preferred == false){

		}else{
			ArrayList<String> names = new ArrayList<String>();
			if (f.preferred){
				names.add("PREF");	
			}
			if (f.components != null){
				for (int i = 0; i < f.components.length; i++){

					if (f.components[i] == null){
					}else if (f.components[i].name == null){
					}else{
						// The component's index is passed as its array element id.
						if (pimList.isSupportedArrayElement(f.namedId.id, f.components[i].id))
							names.add(f.components[i].name);
					}
				}
			}
			if (names.size() <= 0){
			}else{
				ret = new String[names.size()];
				names.toArray(ret);
			}
		}
		return ret;
	}
	public void resetSupported(){
		// Clears every flag before a fresh set of supported names is applied. Attributes named
		// EMPTY_ATTRIBUTE_NAME keep their flag, and in compatMode components keep theirs too;
		// changed is set only when at least one field exists.
		if (_fieldsById == null || _fieldsById.size() <= 0){
		}else{
			for (int i = 0; i < _fieldsById.size(); i++){
				TField f = _fieldsById.valueAt(i);
				if (f == null){
				}else{
					if (f.namedId != null){
						f.namedId.isSupported = false;
						f.preferredSupported = false;
					}
					if (f.attributesById != null && f.attributesById.size() > 0){
						for (int j = 0; j < f.attributesById.size(); j++){
							TNamedId attribute = f.attributesById.valueAt(j);
							if (attribute == null || attribute.name.equals(BFields.EMPTY_ATTRIBUTE_NAME)){
							}else{
								attribute.isSupported = false;
							}
						}
					}
					if (f.components != null){
						for (int j = 0; j < f.components.length; j++){
							if (f.components[j]== null || compatMode){
							}else{
								f.components[j].isSupported = false;
							}
						}
					}
				}
			}
			changed = true;
		}
	}

	public void setSupportedField(String fieldName){
		if (fieldsByName==null){
		}else{
			TField f = fieldsByName.get(fieldName);
			if (f == null){			
			}else if (f.namedId == null){
			}else{
				// Does not set changed, so the new flag reaches the file only if resetSupported
				// ran before the next save.
				f.namedId.isSupported = true;
			}
		}
	}
	
	public void setSupportedAttributes(String fieldName, String []attribute){
		if (fieldsByName==null){
		}else{
			TField f = fieldsByName.get(fieldName);
			if (f == null){
			}else if (f.attributesByName== null){
			}else{
				// Nothing is marked when the field has no plain named attributes, even if it has
				// extended ones.
				for (int i = 0; i < attribute.length; i++){
					String name = attribute[i];
					// Outside compatMode, bare TEL types are rewritten to the combined names they
					// are registered under: HOME becomes HOME,VOICE, WORK becomes WORK,VOICE and
					// CELL becomes X-UNTYPED,CELL.
					if (compatMode == false && fieldName.equalsIgnoreCase("TEL"))
					{
						if (attribute[i].equalsIgnoreCase("HOME"))
						{
							name = "HOME,VOICE";
						}
						else if (attribute[i].equalsIgnoreCase("WORK"))
						{
							name = "WORK,VOICE";
						}
						else if (attribute[i].equalsIgnoreCase("CELL"))
						{
							name = "X-UNTYPED,CELL";
						}
					}
					TNamedId namedAttribute = findAttribute(f, name);
					// A registered attribute named PREF takes precedence; only when none matches
					// does PREF set preferredSupported.
					if (namedAttribute != null){
						namedAttribute.isSupported = true;
					}else if (name.equalsIgnoreCase("PREF")){
						f.preferredSupported = true;
					}
					if (f.extendedAttributesByName != null)
					{
						// The rewritten TEL name is also the key here, and every extended
						// attribute sharing that name is marked.
						ArrayList<TNamedId> vals = f.extendedAttributesByName.get(name);
						if (vals != null)
						{
							for (TNamedId tNamedId : vals)
							{
								tNamedId.isSupported = true;
							}
						}
					}
				}
			}
		}
	}
	public void setSupportedComponents(String fieldName, String []components){
		if (fieldsByName==null){
		}else{
			TField f = fieldsByName.get(fieldName);
			if (f == null){
			}else if (f.components== null){
			}else{
				// Names must match exactly, case included; given names that match no registered
				// component are ignored.
				for (int i = 0; i < f.components.length; i++){
					for (int j=0; j< components.length; j++){
						if (f.components[i] != null && f.components[i].name != null && f.components[i].name.equals(components[j])){
							f.components[i].isSupported = true;
							break;
						}
					}
				}
			}
		}
	}

	public void setComponentAsSupported(int field, int component, boolean isSet){
		if (_fieldsById!=null){
			TField f = _fieldsById.get(Integer.valueOf(field));
			// component is the position in the components array, which is also the component's id.
			if (f != null && f.components != null && f.components.length > component){
				f.components[component].isSupported = isSet;
			}
		}
	}
	public String getObjectId()
	{
		return objectId;
	}
	private void readState(DataInputStream is) throws IOException
	{
		if (_fieldsById == null){
			this.loadSuccessful = false;
		}else{
			boolean isLoadSuccessful = false;
			// All flags are cleared first, which also sets changed, so only what the stored record
			// lists ends up supported and the next save rewrites the file.
			resetSupported();
			// Each record is a field id, its supported attribute ids ending in -1, then its
			// supported component ids ending in -1, all 4-byte ints; available() > 3 means one
			// more int can be read. Example: 3, 1, 8, -1, 0, 2, -1 marks field 3, attributes 1 and
			// 8, and components 0 and 2.
			while (is.available() > 3){
				int id = is.readInt();
				TField field = _fieldsById.get(Integer.valueOf(id));
				boolean isFound = false;
				// An unregistered id is still read through both lists, so the stream stays aligned
				// with the next record.
				if (field == null || field.namedId == null){
				}else{
					field.namedId.isSupported = true;
					isFound = true;
				}

				while (is.available() > 3){
					id = is.readInt();
					//-1 marks the end of the attributes list
					if (id == -1)
					{
						break;
					}
					if (isFound && field.attributesById != null){
						TNamedId attribute = field.attributesById.get(Integer.valueOf(id));
						if (attribute == null){
							// 0x0080 means PREF only when no registered attribute has that id, and
							// only for fields with some attribute registered.
							if (id == ATTR_PREFERRED)
								field.preferredSupported = true;
						}else{
							attribute.isSupported = true;
						}
					}
				}

				while (is.available() > 3){
					id = is.readInt();
					//-1 marks the end of the components list
					if (id == -1)
					{
						break;
					}
					if (isFound && field.components != null){
						for (int i = 0; i < field.components.length; i++){
							if (field.components[i] == null || field.components[i].id != id){
							}else{
								field.components[i].isSupported = true;
							}
						}
					}
				}
				// One restored field is enough for the load to count as successful.
				if (isFound)
					isLoadSuccessful = true;
			}
			if (!isLoadSuccessful)
				this.loadSuccessful = false;
		}
	}
	private void writeState(DataOutputStream os) throws IOException
	{
		if (_fieldsById == null || _fieldsById.size() <= 0){
		}else{
			for (int i = 0; i < _fieldsById.size(); i++){
				TField f = _fieldsById.valueAt(i);
				if (f == null){
				}else{
					if (f.namedId == null){
					}else if (f.namedId.isSupported == false){
					}else{
						// The layout must match what readState expects: field id, attribute ids,
						// -1, component ids, -1.
						os.writeInt(f.namedId.id);
						//Write out the fields supported attributes
						if (f.attributesById != null)
						{
							for (int j =0; j<f.attributesById.size(); j++)
							{
								TNamedId attribute = f.attributesById.valueAt(j);
								if (attribute == null){
								}else if (attribute.isSupported == false){
								}else{
									os.writeInt(attribute.id);
								}
							}
						}
						if (f.preferred && f.preferredSupported)
						{
							// PREF is written as a pseudo-attribute after the real attribute ids.
							os.writeInt(ATTR_PREFERRED);
						}
						//marks the end of the attributes list
						os.writeInt(-1);
						//Write out the fields supported components
						if (f.components != null){
							for (int j = 0; j < f.components.length; j++){
								if (f.components[j]== null){
								}else if (f.components[j].isSupported == false){
								}else{
									os.writeInt(f.components[j].id);
								}
							}
						}
						//marks the end of the components list
						os.writeInt(-1);
					}
				}
			}
		}
	}

	public void load()
	{
		if (debugLogging)
			Log.d(CoreConfig.logTag, "SYNC - load infos for " + objectId);
		DataInputStream dis = null;
		try
		{
			// Set before the file is read, so that readState can still clear it when the stored
			// record restores no field.
			this.loadSuccessful = true;
			// openFileInput looks the file up by objectId in the app's private storage; a missing
			// file throws FileNotFoundException, which lands in the catch and clears
			// loadSuccessful.
			FileInputStream fis = context.openFileInput(objectId);
			if(fis == null)
			{
				if(CoreConfig.DEBUG)
					Log.d(CoreConfig.logTag, "SYNC - No record found for recordStore " + objectId);
			}
			else
			{
				dis = new DataInputStream(fis);
				readState(dis);
				fis.close();
			}
		}
		catch (Exception e)
		{
			Log.w(CoreConfig.logTag, "SYNC - Can not get infos for " + this.getClass().getName() + ":" + e.getMessage());
			if(debugLogging)
				Log.d(CoreConfig.logTag, "SYNC - RecordStoreException => deleteSettings()  " + objectId);
			// Any exception while opening or reading leaves loadSuccessful false; flags that
			// readState cleared or set before the failure stay as they are.
			this.loadSuccessful = false;
		}
		finally
		{
			if(dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException e)
				{
					Log.e(CoreConfig.logTag, "SYNC - IOException: can not close inpuStream");
				}
			}
		}
	}

	public void save()
	{
		if(debugLogging)
			Log.d(CoreConfig.logTag, "SYNC - save() " + objectId);
		// The write is skipped unless resetSupported has run since the last successful save,
		// because the setSupported* methods alone never set changed.
		if(!changed)
		{
			if(debugLogging)
				Log.d(CoreConfig.logTag, "SYNC - No need to save infos " + objectId + ", they haven't changed");
			return;
		}
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try
		{
			
			// MODE_PRIVATE opens the app-private file and overwrites any previous record for this
			// object id.
			fos = context.openFileOutput(objectId, Context.MODE_PRIVATE);
			dos = new DataOutputStream(fos);
			writeState(dos);
			if(debugLogging)
				Log.d(CoreConfig.logTag, "SYNC - Infos saved");
			// Cleared only after writeState returns, so a failed write is tried again on the next
			// save.
			changed = false;
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, "SYNC - Can not save " + objectId + ":" + e.getMessage(), e);
		}
		finally
		{
			// Each stream is closed in its own try, so a failing close on one does not skip the
			// other.
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					Log.e(CoreConfig.logTag, "SYNC - IOException: can not close ByteArrayOutputStream ", e);
				}
			}
			if(dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException e)
				{
					Log.e(CoreConfig.logTag, "SYNC - IOException: can not close DataOutputStream ", e);
				}
			}
		}
	}
}
