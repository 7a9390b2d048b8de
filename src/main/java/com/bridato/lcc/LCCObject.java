package com.bridato.lcc;

import com.bridato.serialization.PropertyInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the library's model objects: a type name and namespace, and properties reached by name.
 * Properties a subclass does not hold in fields are kept here; toXml() writes the object as the
 * element &lt;typeName xmlns="namespace"&gt; with one child per property (one per element of a
 * Vector, nested LCCObjects as elements).
 */
public class LCCObject {

	protected String typeName;
	protected String namespace;
	private final Hashtable properties = new Hashtable();
	private final Vector names = new Vector();

	public void setProperty(String name, Object value) {
		if (!properties.containsKey(name)) {
			names.addElement(name);
		}
		if (value == null) {
			properties.remove(name);
			names.removeElement(name);
		} else {
			properties.put(name, value);
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void getPropertyInfo(String name, PropertyInfo info) {
		info.name = name;
		info.namespace = namespace;
		Object value = properties.get(name);
		info.type = value == null ? "java.lang.String" : value.getClass().getName();
	}

	public String[] getPropertyNames() {
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	public final String getTypeName() {
		return typeName;
	}

	public final String getNamespace() {
		return namespace;
	}

	public final String toXml() {
		StringBuffer sb = new StringBuffer();
		write(sb, typeName, true);
		return sb.toString();
	}

	private void write(StringBuffer sb, String element, boolean root) {
		sb.append('<').append(element);
		if (root && namespace != null) {
			sb.append(" xmlns=\"").append(escape(namespace)).append('"');
		}
		sb.append('>');
		String[] n = getPropertyNames();
		for (int i = 0; i < n.length; i++) {
			Object value = getProperty(n[i]);
			if (value instanceof Vector) {
				for (Enumeration e = ((Vector) value).elements(); e.hasMoreElements();) {
					writeValue(sb, n[i], e.nextElement());
				}
			} else if (value != null) {
				writeValue(sb, n[i], value);
			}
		}
		sb.append("</").append(element).append('>');
	}

	private static void writeValue(StringBuffer sb, String name, Object value) {
		if (value instanceof LCCObject) {
			((LCCObject) value).write(sb, name, false);
		} else {
			sb.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name)
					.append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
