package com.vallevel.sync.client.engine.engineclient;

/**
 * Return codes of the sync client: 0 is success; engine errors are 0x2000 (8192) and above.
 */
public class CLIENTENUM$RetCode
{
	public static String getRetCodeName(int retCode) {
		if (retCode == 0) {
			return "OK";
		}
		return (retCode >= 8192 ? "SYNC_ERROR_0x" : "ERROR_0x") + Integer.toHexString(retCode) + " (" + retCode + ")";
	}
}
