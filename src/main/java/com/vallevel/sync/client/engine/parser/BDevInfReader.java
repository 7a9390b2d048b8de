package com.vallevel.sync.client.engine.parser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a SyncML device information document (WBXML, code page 2) into a TDevInf: the device
 * description and its data stores with their formats, sync types and content type capabilities.
 */
public class BDevInfReader extends BSyncMLCommonReader implements IWbXmlEvent {

	private final TDevInf devInf;
	private final ArrayList<TDataStore> stores = new ArrayList<TDataStore>();
	private final ArrayList<TSyncCapabilities> caps = new ArrayList<TSyncCapabilities>();
	private final ArrayList<Integer> syncTypes = new ArrayList<Integer>();
	private TDataStore store;
	private TSyncCapabilities cap;
	private TEncodingInf encoding;
	private BDevInfPropertyReader propertyReader;

	public BDevInfReader(TDevInf devInf) {
		this.devInf = devInf;
	}

	public final void parse(byte[] data, int length) throws IOException {
		new WbXmlParser(this, SYNCMLENUM.devInfPublicId).parse(data, length);
		finish();
	}

	public final void startTag(int tag) {
		if (propertyReader != null) {
			propertyReader.startTag(tag);
			return;
		}
		currentTag = tag;
		switch (tag) {
		case 67: // DataStore
			store = new TDataStore();
			stores.add(store);
			caps.clear();
			syncTypes.clear();
			break;
		case 65: // CTCap
			cap = new TSyncCapabilities();
			caps.add(cap);
			break;
		case 109: // Property
			propertyReader = new BDevInfPropertyReader();
			propertyReader.startTag(tag);
			break;
		case 85: case 86: case 93: case 94: // Rx, Rx-Pref, Tx, Tx-Pref
			encoding = new TEncodingInf();
			if (store != null) {
				if (tag == 86) {
					store.DecodingPref = encoding;
				} else if (tag == 94) {
					store.EncodingPref = encoding;
				} else if (tag == 85) {
					store.Decoding = append(store.Decoding, encoding);
				} else {
					store.Encoding = append(store.Encoding, encoding);
				}
			}
			break;
		case 103: // UTC
			devInf.utc = true;
			break;
		case 104: // SupportNumberOfChanges
			devInf.supportNumberOfChanges = true;
			break;
		case 105: // SupportLargeObjs
			devInf.supportLargeObjs = true;
			break;
		default:
			break;
		}
	}

	public final void endTag(int tag) {
		if (propertyReader != null) {
			propertyReader.endTag(tag);
			if (tag == 109) {
				if (cap != null) {
					TProperty[] read = propertyReader.getProperties();
					TProperty[] all = cap.Properties == null ? new TProperty[0] : cap.Properties;
					TProperty[] merged = new TProperty[all.length + read.length];
					System.arraycopy(all, 0, merged, 0, all.length);
					System.arraycopy(read, 0, merged, all.length, read.length);
					cap.Properties = merged;
				}
				propertyReader = null;
			}
			return;
		}
		if (tag == 67 && store != null) {
			if (!caps.isEmpty()) {
				store.SyncCapabilities = caps.toArray(new TSyncCapabilities[caps.size()]);
			}
			store.SyncModes = new int[syncTypes.size()];
			for (int i = 0; i < syncTypes.size(); i++) {
				store.SyncModes[i] = syncTypes.get(i);
			}
			store = null;
		} else if (tag == 65) {
			cap = null;
		} else if (tag >= 85 && tag <= 94) {
			encoding = null;
		}
		currentTag = 0;
	}

	public final void readText(String text) {
		if (propertyReader != null) {
			propertyReader.readText(text);
			return;
		}
		if (text == null) {
			return;
		}
		switch (currentTag) {
		case 97: devInf.verDtd = text; break;
		case 77: devInf.manufacturer = text; break;
		case 81: devInf.model = text; break;
		case 82: devInf.oem = text; break;
		case 75: devInf.firmwareVersion = text; break;
		case 90: devInf.softwareVersion = text; break;
		case 76: devInf.hardwareVersion = text; break;
		case 69: devInf.devId = text; break;
		case 71: devInf.devType = text; break;
		case 89: // SourceRef
			if (store != null) store.SourceRef = text;
			break;
		case 72: // DisplayName
			if (store != null) store.DisplayName = text;
			break;
		case 78: // MaxGUIDSize
			if (store != null) store.MaxGuidSize = Integer.parseInt(text.trim());
			break;
		case 66: // CTType
			if (encoding != null) encoding.ContentType = text;
			else if (cap != null) cap.ContentType = text;
			break;
		case 96: // VerCT
			if (encoding != null) encoding.Version = text;
			else if (cap != null) cap.Version = text;
			break;
		case 92: // SyncType
			syncTypes.add(Integer.valueOf(text.trim()));
			break;
		default:
			break;
		}
	}

	private void finish() {
		if (!stores.isEmpty()) {
			devInf.dataStores = stores.toArray(new TDataStore[stores.size()]);
		}
	}

	@Override
	public final TOutputStream openStream(int codePage, int token) throws IOException {
		int tag = SYNCMLENUM.TagTable.getTag(codePage, token);
		if (tag != 0) {
			startTag(tag);
		}
		return null;
	}

	@Override
	public final void closeStream(int codePage, int token) throws IOException {
		int tag = SYNCMLENUM.TagTable.getTag(codePage, token);
		if (tag != 0) {
			endTag(tag);
		}
	}

	@Override
	public final boolean handleText(String text) throws IOException {
		readText(text);
		return false;
	}

	@Override
	public final void writeData(byte[] data) throws IOException {
		readText(new String(data, "UTF-8"));
	}

	private static TEncodingInf[] append(TEncodingInf[] values, TEncodingInf value) {
		TEncodingInf[] v = new TEncodingInf[values == null ? 1 : values.length + 1];
		if (values != null) {
			System.arraycopy(values, 0, v, 0, values.length);
		}
		v[v.length - 1] = value;
		return v;
	}
}
