package com.vallevel.service.pushnotification.parser;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Reads an OMA DS server alerted notification (SyncML package #0, binary): a 128-bit digest, a
 * 64-bit header ending with the server id length, the server id, then for each alerted sync a
 * 4-bit sync type, a 24-bit content type and the server URI.
 */
public class BSanParser
{
	private static final String TAG = "BSanParser - ";

	/**
	 * One alerted sync: the SyncML alert code (sync type + 200) and the server URI of the data.
	 */
	public static class TSanSyncParam
	{
		public int syncType;
		public int contentType;
		public String serverUri;
	}

	public int version;
	public int uiMode;
	public int initiator;
	public int sessionId;
	public String serverId;
	public TSanSyncParam[] syncParams;

	/**
	 * Leaves syncParams null when the message is too short or malformed.
	 */
	public void parse(byte[] a_Data)
	{
		syncParams = null;
		try
		{
			int pos = 16; // digest
			if (a_Data.length < pos + 8)
				return;
			version = ((a_Data[pos] & 0xFF) << 2) | ((a_Data[pos + 1] & 0xC0) >> 6);
			uiMode = (a_Data[pos + 1] & 0x30) >> 4;
			initiator = (a_Data[pos + 1] & 0x08) >> 3;
			sessionId = ((a_Data[pos + 5] & 0xFF) << 8) | (a_Data[pos + 6] & 0xFF);
			int serverIdLength = a_Data[pos + 7] & 0xFF;
			pos += 8;
			serverId = new String(a_Data, pos, serverIdLength, "UTF-8");
			pos += serverIdLength;
			int numSyncs = (a_Data[pos] & 0xF0) >> 4;
			pos++;
			TSanSyncParam[] params = new TSanSyncParam[numSyncs];
			for (int i = 0; i < numSyncs; i++)
			{
				TSanSyncParam param = new TSanSyncParam();
				param.syncType = 200 + ((a_Data[pos] & 0xF0) >> 4);
				param.contentType = ((a_Data[pos + 1] & 0xFF) << 16) | ((a_Data[pos + 2] & 0xFF) << 8) | (a_Data[pos + 3] & 0xFF);
				int uriLength = a_Data[pos + 4] & 0xFF;
				pos += 5;
				param.serverUri = new String(a_Data, pos, uriLength, "UTF-8");
				pos += uriLength;
				params[i] = param;
			}
			syncParams = params;
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, TAG + "parse - invalid notification", e);
			syncParams = null;
		}
	}
}
