package com.vallevel.sync.client.pim;

import android.util.Base64;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Encodes an item as a vObject (vCard, vCalendar) and decodes one back: each field of the item is
 * a line "NAME;TYPE=attributes:value", the names and attributes coming from the encoder's BFields.
 * Subclasses give the item's values (getValue, countValues...) and store decoded ones (set*Value).
 * Data types: 1 binary, 2 int, 3 date, 4 string, 5 string array, 6 boolean.
 */
public abstract class BVObjectEncoder {

	private static final String TAG = "SYNC - BVObjectEncoder - ";

	/** A property line read from the data: its name, TYPE values, encoding and value bounds. */
	public static class TField {
		public String name;
		public String type;
		public String encoding;
		public String charset;
		public int id = -1;
		public int attributes;
		/** Set when the line has a TYPE that the field does not know; the value is kept without it. */
		public boolean unknownAttribute;
		/** Start (inclusive) and end (exclusive) of the value in the data. */
		public int start;
		public int end;
	}

	/** Text written before and after the fields ("BEGIN:VCARD..." / "END:VCARD"). */
	protected final String header;
	protected final String footer;
	protected final Map<String, String> domains;

	protected BFields fields;
	/** Compatibility mode of the fields (old attribute names). */
	protected boolean context;
	protected ByteArrayOutputStream outputStream;
	protected String charsetName = "UTF-8";
	/** Raw value and charset of the line being written, when it is not plain text. */
	protected byte[] valueBytes;
	protected String valueCharset;

	public BVObjectEncoder(String header, String footer, Map<String, String> domains) {
		this.header = header;
		this.footer = footer;
		this.domains = domains;
	}

	protected abstract int getVersion();

	public abstract BFields getFields();

	protected abstract int[] getFieldIds();

	public abstract int getDataType(int fieldId);

	protected abstract int countValues(int fieldId);

	protected abstract int getAttributeCount(int fieldId, int index);

	protected abstract byte[] getBinaryValue(int fieldId, int index);

	protected abstract int getIntValue(int fieldId, int index);

	protected abstract long getDateValue(int fieldId, int index);

	protected abstract String getStringValue(int fieldId, int index);

	protected abstract String[] getStringArrayValue(int fieldId, int index);

	protected abstract String getBooleanValue(int fieldId, int index);

	protected abstract void clearField(int fieldId);

	protected abstract void setIntValue(int fieldId, int attributes, String value);

	protected abstract void setDateValue(int fieldId, int attributes, String value);

	protected abstract void setStringValue(int fieldId, int attributes, String value);

	protected abstract void setStringArrayValue(int fieldId, int attributes, String[] value);

	protected abstract void setBooleanValue(int fieldId, int attributes, String value);

	protected abstract void setBinaryValue(int fieldId, int attributes, byte[] value);

	protected abstract void addUnsupportedField(TField field, int nbBytesRead, int linesOffset, int lineReturnLength);

	protected abstract String formatDate(long date);

	protected abstract void writeExtra(int[] fieldIds, OutputStream out, int nbBytesEncoded) throws SyncException;

	protected abstract boolean isGrouping(int fieldId);

	public abstract int getGroupingField(int fieldId);

	protected abstract int groupingArrayPos(int fieldId, int subId);

	public abstract int stringArraySize(int fieldId);

	protected boolean isCompound(int fieldId) {
		return false;
	}

	public boolean isSupported(int fieldId, int attributes) {
		BFields f = getFields();
		return f != null && f.isSupported(fieldId, attributes);
	}

	protected int getObjectTypeId() {
		return 0;
	}

	protected String getDataName() {
		return null;
	}

	protected int getItemType() {
		return 0;
	}

	protected int[] getFilledFields() {
		return getFieldIds();
	}

	protected boolean isMultiValueField(int fieldId) {
		return getFieldType(fieldId) == 5;
	}

	public int getFieldType(int fieldId) {
		return getDataType(fieldId);
	}

	protected int getAttributes(int fieldId, int index) {
		return getAttributeCount(fieldId, index);
	}

	public String getFieldName(int fieldId) {
		BFields f = getFields();
		return f != null ? f.getFieldName(fieldId) : null;
	}

	protected String getFieldPrefix(int fieldId) {
		return getFieldName(fieldId);
	}

	/** Data type of the field as the list maps it; the related field is the field itself. */
	public int getMappedType(int fieldId) {
		return getDataType(fieldId);
	}

	public int getRelatedField(int fieldId) {
		return fieldId;
	}

	public boolean isAttributeAllowed(int fieldId, int attribute) {
		BFields f = getFields();
		return f != null && f.getAttributesName(fieldId, attribute) != null;
	}

	protected boolean hasFieldValue(int fieldId, int index) {
		return isSupported(fieldId, index);
	}

	protected int getValueCount(int fieldId) {
		String[] names = getParamNames(fieldId, getFieldType(fieldId));
		return names != null ? names.length : 0;
	}

	/** Names of the components of a compound field, as the fields declare them. */
	protected String[] getParamNames(int fieldId, int type) {
		BFields f = getFields();
		return f != null ? f.getSupportedComponentsName(fieldId) : null;
	}

	/** Value of component (or attribute) paramId of a field, as text. */
	protected String getParamValue(int fieldId, int paramId) {
		BFields f = getFields();
		return f != null ? f.getAttributesName(fieldId, paramId) : null;
	}

	/** Id of the component or attribute named paramName of the field named prefix. */
	protected int findParamId(String prefix, String paramName) {
		BFields f = getFields();
		return f != null ? f.getAttributesId(prefix, paramName) : -1;
	}

	protected long getFieldTime(int fieldId, int index) {
		return getDateValue(fieldId, index);
	}

	protected String escapeValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == ';' || c == '\\' || c == ',') {
				b.append('\\').append(c);
			} else if (c == '\n') {
				b.append("\\n");
			} else if (c != '\r') {
				b.append(c);
			}
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ encode

	/** The item's value of a field as vObject text, by data type. */
	protected String getValue(int type, int fieldId, int index) throws SyncException {
		switch (type) {
		case 1:
			byte[] data = getBinaryValue(fieldId, index);
			return data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
		case 2:
			return Integer.toString(getIntValue(fieldId, index));
		case 3:
			return formatDate(getDateValue(fieldId, index));
		case 5:
			String[] values = getStringArrayValue(fieldId, index);
			if (values == null) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					b.append(';');
				}
				if (values[i] != null) {
					b.append(escapeValue(values[i]));
				}
			}
			return b.toString();
		case 6:
			return getBooleanValue(fieldId, index);
		default:
			return escapeValue(getStringValue(fieldId, index));
		}
	}

	protected String getFieldString(int type, int fieldId, int index) throws SyncException {
		return getValue(type, fieldId, index);
	}

	/** Writes every value of a field as one line each; returns whether a line was written. */
	protected boolean writeField(int prefix, int fieldId, int type, int attributes) throws SyncException {
		boolean written = false;
		int count = countValues(fieldId);
		for (int i = 0; i < count; i++) {
			String value = getFieldString(type, fieldId, i);
			if (value == null || value.length() == 0) {
				continue;
			}
			valueBytes = type == 1 ? getBinaryValue(fieldId, i) : null;
			valueCharset = null;
			writeFieldValue(outputStream, fieldId, getAttributes(fieldId, i), value, valueBytes, charsetName);
			outputStream.write('\r');
			outputStream.write('\n');
			written = true;
		}
		return written;
	}

	/**
	 * Writes "NAME;TYPE=attribute:value" (no line end). The attributes are those of the value;
	 * binary values are written in base64.
	 */
	protected void writeFieldValue(OutputStream out, int fieldId, int attributes, String value, byte[] dataValue, String charset) throws SyncException {
		try {
			String name = getFieldPrefix(fieldId);
			if (name == null || name.length() == 0) {
				return;
			}
			StringBuilder line = new StringBuilder(name);
			BFields f = getFields();
			if (attributes > 0 && f != null) {
				for (int bit = 1; bit != 0 && bit <= attributes; bit <<= 1) {
					if ((attributes & bit) != 0) {
						String attr = f.getAttributesName(fieldId, bit);
						if (attr != null && !BFields.EMPTY_ATTRIBUTE_NAME.equals(attr)) {
							line.append(";TYPE=").append(attr);
						}
					}
				}
			}
			if (dataValue != null) {
				line.append(";ENCODING=BASE64");
			}
			line.append(':').append(value);
			out.write(line.toString().getBytes(charset != null ? charset : charsetName));
		} catch (IOException e) {
			Log.e(CoreConfig.logTag, TAG + "writeFieldValue", e);
			throw new SyncException(12);
		}
	}

	/** Writes ":name" followed by the raw value bytes, if any. */
	protected void writeNameValue(OutputStream out, String name, byte[] value, String charset) throws SyncException {
		try {
			out.write(':');
			if (name != null) {
				out.write(name.getBytes(charset != null ? charset : charsetName));
			}
			if (value != null) {
				out.write(value);
			}
		} catch (IOException e) {
			throw new SyncException(12);
		}
	}

	protected byte[] encodeObject() throws SyncException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		encodeTo(out, false);
		return out.toByteArray();
	}

	/**
	 * Encodes into outputBytes and returns the number of bytes written, or -1 when they do not
	 * fit. With onlyBase, extra data (writeExtra) is left out.
	 */
	protected int encodeObject(boolean onlyBase, byte[] outputBytes) throws SyncException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		encodeTo(out, onlyBase);
		byte[] data = out.toByteArray();
		if (outputBytes == null || data.length > outputBytes.length) {
			return -1;
		}
		System.arraycopy(data, 0, outputBytes, 0, data.length);
		return data.length;
	}

	private void encodeTo(ByteArrayOutputStream out, boolean onlyBase) throws SyncException {
		outputStream = out;
		try {
			if (header != null) {
				out.write(header.getBytes(charsetName));
			}
			int[] ids = getFilledFields();
			if (ids != null) {
				for (int id : ids) {
					if (getFieldPrefix(id) == null) {
						continue;
					}
					writeField(0, id, getFieldType(id), 0);
				}
			}
			if (!onlyBase) {
				writeExtra(ids, out, out.size());
			}
			if (footer != null) {
				out.write(footer.getBytes(charsetName));
			}
		} catch (IOException e) {
			throw new SyncException(12);
		} finally {
			outputStream = null;
		}
	}

	// ------------------------------------------------------------------ decode

	/**
	 * Reads the lines of data into the item: known fields are stored through the set*Field calls,
	 * unknown ones are reported to addUnsupportedField. With update, the fields present are
	 * cleared first.
	 */
	protected void decodeObject(boolean update, byte[] data) throws SyncException {
		if (data == null) {
			return;
		}
		byte[] unfolded = unfold(data);
		List<Integer> cleared = new ArrayList<Integer>();
		int lineStart = 0;
		int offset = 0;
		while (lineStart < unfolded.length) {
			int lineEnd = lineStart;
			while (lineEnd < unfolded.length && unfolded[lineEnd] != '\r' && unfolded[lineEnd] != '\n') {
				lineEnd++;
			}
			int next = lineEnd;
			while (next < unfolded.length && (unfolded[next] == '\r' || unfolded[next] == '\n')) {
				next++;
			}
			if (lineEnd > lineStart) {
				TField field = readHeader(unfolded, lineStart, lineEnd);
				if (field != null) {
					// Reason codes of an unsupported field: 0 unknown name, 1 unknown attribute,
					// 2 known but not supported here.
					if (parseField(unfolded, field) && field.id >= 0) {
						if (update && !cleared.contains(field.id)) {
							cleared.add(field.id);
							clearField(field.id);
						}
						storeField(unfolded, field);
						if (field.unknownAttribute) {
							addUnsupportedField(field, lineEnd - lineStart, offset, 1);
						}
					} else {
						BFields f = getFields();
						boolean known = f != null && field.name != null && f.getFieldId(field.name) >= 0;
						addUnsupportedField(field, lineEnd - lineStart, offset, known ? 2 : 0);
					}
				}
			}
			offset++;
			lineStart = next;
		}
	}

	private static byte[] unfold(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		boolean qp = isQuotedPrintable(data, 0);
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '\r' && i + 2 < data.length && data[i + 1] == '\n' && (data[i + 2] == ' ' || data[i + 2] == '\t')) {
				i += 2;
				continue;
			}
			// soft line break of a quoted-printable value ("=" then CRLF or LF): the next line continues the value
			int eol = i + 1 < data.length && data[i + 1] == '\r' ? i + 2 : i + 1;
			if (qp && data[i] == '=' && eol < data.length && data[eol] == '\n') {
				i = eol;
				continue;
			}
			out.write(data[i]);
			if (data[i] == '\n') {
				qp = isQuotedPrintable(data, i + 1);
			}
		}
		return out.toByteArray();
	}

	private static boolean isQuotedPrintable(byte[] data, int from) {
		int end = from;
		while (end < data.length && data[end] != ':' && data[end] != '\r' && data[end] != '\n') {
			end++;
		}
		return new String(data, from, end - from).toUpperCase().contains("QUOTED-PRINTABLE");
	}

	private TField readHeader(byte[] data, int start, int end) {
		int colon = -1;
		boolean quoted = false;
		for (int i = start; i < end; i++) {
			if (data[i] == '"') {
				quoted = !quoted;
			} else if (data[i] == ':' && !quoted) {
				colon = i;
				break;
			}
		}
		if (colon < 0) {
			return null;
		}
		String head = new String(data, start, colon - start);
		String[] parts = head.split(";");
		TField field = new TField();
		field.name = parts[0].trim().toUpperCase();
		int dot = field.name.indexOf('.');
		if (dot >= 0) {
			field.name = field.name.substring(dot + 1);
		}
		StringBuilder type = null;
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			int eq = p.indexOf('=');
			String key = eq >= 0 ? p.substring(0, eq).toUpperCase() : "TYPE";
			String val = eq >= 0 ? p.substring(eq + 1) : p;
			if ("ENCODING".equals(key)) {
				field.encoding = val.toUpperCase();
			} else if ("CHARSET".equals(key)) {
				field.charset = val;
			} else if ("TYPE".equals(key)) {
				type = type == null ? new StringBuilder(val) : type.append(',').append(val);
			}
		}
		field.type = type != null ? type.toString().toUpperCase() : null;
		field.start = colon + 1;
		field.end = end;
		return field;
	}

	/**
	 * Finds the field's id and attributes from its name and TYPE; false when the fields do not know
	 * the name.
	 */
	protected boolean parseField(byte[] data, TField field) throws SyncException {
		BFields f = getFields();
		if (f == null || field.name == null) {
			return false;
		}
		field.id = f.getFieldId(field.name);
		if (field.id < 0 || !isSupported(field.id, 0)) {
			field.id = -1;
			return false;
		}
		field.attributes = 0;
		if (field.type != null) {
			int attr = f.getAttributesId(field.name, field.type);
			if (attr > 0) {
				field.attributes = attr;
			} else {
				for (String t : field.type.split(",")) {
					t = t.trim();
					// a bare TEL type under the table's name, as BFields.setSupportedAttributes maps it
					if ("TEL".equals(field.name)) {
						t = "HOME".equals(t) ? "HOME,VOICE" : "WORK".equals(t) ? "WORK,VOICE" : "CELL".equals(t) ? "X-UNTYPED,CELL" : t;
					}
					attr = f.getAttributesId(field.name, t);
					if (attr > 0) {
						field.attributes |= attr;
					}
				}
			}
			field.unknownAttribute = field.attributes == 0;
		}
		return true;
	}

	private void storeField(byte[] data, TField field) throws SyncException {
		int type = getFieldType(field.id);
		String charset = field.charset != null ? field.charset : charsetName;
		if (type == 1 || "BASE64".equals(field.encoding) || "B".equals(field.encoding)) {
			byte[] raw = new byte[field.end - field.start];
			System.arraycopy(data, field.start, raw, 0, raw.length);
			byte[] value;
			try {
				value = Base64.decode(raw, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				value = raw;
			}
			if (type == 1) {
				setBinaryValue(field.id, field.attributes, value);
				return;
			}
			data = value;
			field.start = 0;
			field.end = value.length;
		} else if ("QUOTED-PRINTABLE".equals(field.encoding)) {
			data = new BQPEncoder().decode(data, field.start, field.end);
			field.start = 0;
			field.end = data.length;
		}
		String[] values = parseFieldValues(data, type, field.start, field.end, charset, isMultiValueField(field.id));
		if (values == null || values.length == 0) {
			return;
		}
		switch (type) {
		case 2:
			setIntValue(field.id, field.attributes, values[0]);
			break;
		case 3:
			setDateField(field.id, field.attributes, values[0]);
			break;
		case 5:
			setStringArrayValue(field.id, field.attributes, values);
			break;
		case 6:
			setBooleanField(field.id, field.attributes, values[0]);
			break;
		default:
			if (values.length > 1 && !isMultiValueField(field.id)) {
				setTextField(field.id, field.attributes, join(values));
			} else {
				setStringField(field.id, field.attributes, values[0]);
			}
			break;
		}
	}

	private static String join(String[] values) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append(';');
			}
			b.append(values[i] != null ? values[i] : "");
		}
		return b.toString();
	}

	/**
	 * Splits a value on unescaped ';' (for string arrays and multi-value fields) and unescapes it.
	 */
	protected String[] parseFieldValues(byte[] data, int type, int start, int end, String charset, boolean expectParameters) {
		String text;
		try {
			text = new String(data, start, end - start, charset != null ? charset : charsetName);
		} catch (UnsupportedEncodingException e) {
			text = new String(data, start, end - start);
		}
		boolean split = type == 5 || expectParameters;
		List<String> values = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				cur.append(n == 'n' || n == 'N' ? '\n' : n);
			} else if (c == ';' && split) {
				values.add(cur.length() > 0 ? cur.toString() : null);
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		values.add(cur.length() > 0 ? cur.toString() : (split ? null : ""));
		return values.toArray(new String[values.size()]);
	}

	protected void setStringField(int fieldId, int attributes, String value) {
		setStringValue(fieldId, attributes, value);
	}

	protected void setTextField(int fieldId, int attributes, String value) {
		setStringValue(fieldId, attributes, value);
	}

	protected void setDateField(int fieldId, int attributes, String value) {
		setDateValue(fieldId, attributes, value);
	}

	protected void setBooleanField(int fieldId, int attributes, String value) {
		setBooleanValue(fieldId, attributes, value);
	}
}
