package com.vallevel.sync.client.engine.parser;

/**
 * Writes a TDevInf as a SyncML device information document (WBXML, code page 2).
 */
public class BDevInfWriter {

	protected final WbXmlWriter writer = new WbXmlWriter(2048);

	public BDevInfWriter() {
		writer.startTag(2, 4611, true);
	}

	public final void writeDevInf(TDevInf d) {
		writer.openTag(70);
		writer.writeStringTag(97, d.verDtd);
		writer.writeStringTag(77, d.manufacturer);
		writer.writeStringTag(81, d.model);
		if (d.oem != null) writer.writeStringTag(82, d.oem);
		writer.writeStringTag(75, d.firmwareVersion);
		writer.writeStringTag(90, d.softwareVersion);
		writer.writeStringTag(76, d.hardwareVersion);
		writer.writeStringTag(69, d.devId);
		writer.writeStringTag(71, d.devType);
		if (d.utc) writer.writeEmptyTagById(103);
		if (d.supportLargeObjs) writer.writeEmptyTagById(105);
		if (d.supportNumberOfChanges) writer.writeEmptyTagById(104);
		if (d.dataStores != null) {
			for (TDataStore s : d.dataStores) {
				if (s != null) writeDataStore(s);
			}
		}
		if (d.extensions != null) {
			for (TDevInfExt e : d.extensions) {
				writer.openTag(74);
				writer.writeStringTag(98, e.extName);
				if (e.extValues != null) {
					for (String v : e.extValues) writer.writeStringTag(99, v);
				}
				writer.closeTag(74);
			}
		}
		writer.closeTag(70);
	}

	private void writeDataStore(TDataStore s) {
		writer.openTag(67);
		writer.writeStringTag(89, s.SourceRef);
		if (s.DisplayName != null) writer.writeStringTag(72, s.DisplayName);
		if (s.MaxGuidSize > 0) writer.writeStringTag(78, Integer.toString(s.MaxGuidSize));
		writeEncoding(86, s.DecodingPref);
		if (s.Decoding != null) {
			for (TEncodingInf e : s.Decoding) if (e != s.DecodingPref) writeEncoding(85, e);
		}
		writeEncoding(94, s.EncodingPref);
		if (s.Encoding != null) {
			for (TEncodingInf e : s.Encoding) if (e != s.EncodingPref) writeEncoding(93, e);
		}
		if (s.SyncCapabilities != null) {
			for (TSyncCapabilities c : s.SyncCapabilities) {
				if (c == null) continue;
				writer.openTag(65);
				writer.writeStringTag(66, c.ContentType);
				writer.writeStringTag(96, c.Version);
				if (c.Properties != null) {
					for (TProperty p : c.Properties) BDevInfPropertyWriter.writeProperty(writer, p);
				}
				writer.closeTag(65);
			}
		}
		if (s.SyncModes != null) {
			writer.openTag(91);
			for (int m : s.SyncModes) writer.writeStringTag(92, Integer.toString(m));
			writer.closeTag(91);
		}
		writer.closeTag(67);
	}

	private void writeEncoding(int tag, TEncodingInf e) {
		if (e == null) return;
		writer.openTag(tag);
		writer.writeStringTag(66, e.ContentType);
		writer.writeStringTag(96, e.Version);
		writer.closeTag(tag);
	}

	public final byte[] getBytes() {
		return writer.takeBytes();
	}
}
