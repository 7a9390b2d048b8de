package com.vallevel.sync.client.engine.parser;

import java.util.ArrayList;

/**
 * Reads the Property elements of a device information content type (name, data type, size,
 * values and parameters) from the tags and text that the SyncML reader hands it.
 */
public class BDevInfPropertyReader extends BSyncMLCommonReader {

	private final ArrayList<TProperty> properties = new ArrayList<TProperty>();
	private final ArrayList<String> valEnums = new ArrayList<String>();
	private final ArrayList<TPropParam> params = new ArrayList<TPropParam>();
	private TProperty property;
	private TPropParam param;

	public final void startTag(int tag) {
		currentTag = tag;
		if (tag == 109) {
			property = new TProperty();
			properties.add(property);
			valEnums.clear();
			params.clear();
		} else if (tag == 110) {
			param = new TPropParam();
			params.add(param);
		}
	}

	public final void endTag(int tag) {
		if (tag == 110) {
			param = null;
		} else if (tag == 109 && property != null) {
			if (!valEnums.isEmpty()) {
				property.ValEnums = valEnums.toArray(new String[valEnums.size()]);
			}
			if (!params.isEmpty()) {
				property.PropParams = params.toArray(new TPropParam[params.size()]);
			}
			property = null;
		}
		currentTag = 0;
	}

	public final void readText(String text) {
		if (property == null || text == null) {
			return;
		}
		switch (currentTag) {
		case 84: // PropName
			property.Name = text;
			break;
		case 83: // ParamName
			if (param != null) {
				param.name = text;
			}
			break;
		case 95: // ValEnum
			if (param != null) {
				param.values = append(param.values, text);
			} else {
				valEnums.add(text);
			}
			break;
		case 68: // DataType
			if (param != null) {
				param.type = text;
			} else {
				property.DataType = text;
			}
			break;
		case 72: // DisplayName
			property.DisplayName = text;
			break;
		case 88: // MaxSize
			property.MaxSize = Integer.parseInt(text.trim());
			break;
		case 111: // MaxOccur
			property.MaxOccur = Integer.parseInt(text.trim());
			break;
		default:
			break;
		}
	}

	public final TProperty[] getProperties() {
		return properties.toArray(new TProperty[properties.size()]);
	}

	private static String[] append(String[] values, String value) {
		if (values == null) {
			return new String[] { value };
		}
		String[] v = new String[values.length + 1];
		System.arraycopy(values, 0, v, 0, values.length);
		v[values.length] = value;
		return v;
	}
}
