package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.IEncoderWriter;
import com.vallevel.sync.client.engine.parser.TOutputStream;

import java.util.List;

/**
 * One item exchanged between a data connector and the sync engine.
 */
public class TSyncItem {

	public String ClientId;

	public String ClientParentId;

	public String ServerId;

	public String ServerParentId;

	public String ServerEtag;

	public long AccountId;

	/** Encoded item (vCard, vCalendar...). */
	public byte[] Data;

	/** Encoder writing the item when it is not held in Data. */
	public IEncoderWriter Writer;

	/** Stream receiving the item's data when it is not held in Data. */
	public TOutputStream Output;

	public String EncodingType;

	public String EncodingVersion;

	public String Display;

	/** TSyncId state of the item (new, updated, deleted...). */
	public int State;

	public boolean Folder;

	public boolean FieldLevel;

	public boolean Truncated;

	public long Size;

	public long Offset;

	public List<TUnsupportedField> UnsupportedFields;
}
