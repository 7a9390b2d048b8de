package com.vallevel.sync.client.engine.parser;

/**
 * Writes Property elements (WBXML, device information code page) for an item's data.
 */
public class BDevInfPropertyWriter {

	protected final WbXmlWriter writer = new WbXmlWriter(512);

	public BDevInfPropertyWriter() {
		writer.startTag(2, 4611, true);
	}

	public final void writeProperties(TProperty[] properties) {
		if (properties == null) {
			return;
		}
		for (TProperty p : properties) {
			writeProperty(writer, p);
		}
	}

	static void writeProperty(WbXmlWriter writer, TProperty p) {
		writer.openTag(109);
		writer.writeStringTag(84, p.Name);
		if (p.DataType != null) writer.writeStringTag(68, p.DataType);
		if (p.MaxSize > 0) writer.writeStringTag(88, Integer.toString(p.MaxSize));
		if (p.MaxOccur > 0) writer.writeStringTag(111, Integer.toString(p.MaxOccur));
		if (p.DisplayName != null) writer.writeStringTag(72, p.DisplayName);
		if (p.ValEnums != null) {
			for (String v : p.ValEnums) writer.writeStringTag(95, v);
		}
		if (p.PropParams != null) {
			for (TPropParam pp : p.PropParams) {
				writer.openTag(110);
				writer.writeStringTag(83, pp.name);
				if (pp.type != null) writer.writeStringTag(68, pp.type);
				if (pp.value != null) writer.writeStringTag(95, pp.value);
				if (pp.values != null) {
					for (String v : pp.values) writer.writeStringTag(95, v);
				}
				writer.closeTag(110);
			}
		}
		writer.closeTag(109);
	}

	public final byte[] getBytes() {
		return writer.takeBytes();
	}
}
