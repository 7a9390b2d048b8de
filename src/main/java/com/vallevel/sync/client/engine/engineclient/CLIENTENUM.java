package com.vallevel.sync.client.engine.engineclient;

/**
 * Holds the sync client's code tables as nested classes: DatabaseTypeId and RetCode.
 */
public final class CLIENTENUM
{

	/**
	 * Entry types of a calendar item, as the X-ENTRY-TYPE value names them: 1 a timed appointment,
	 * 2 a yearly anniversary, 3 an all-day event. 0 is an unknown type.
	 */
	public static class DatabaseTypeId
	{
		private static final String[] NAMES = { "UNKNOWN", "APPOINTMENT", "ANNIVERSARY", "DAYEVENT" };

		public static String getDatabaseTypeName(int typeId) {
			return typeId >= 0 && typeId < NAMES.length ? NAMES[typeId] : NAMES[0];
		}

		public static int getDatabaseTypeId(String name) {
			for (int i = 1; i < NAMES.length; i++) {
				if (NAMES[i].equalsIgnoreCase(name)) {
					return i;
				}
			}
			return 0;
		}
	}

	/**
	 * Return codes of the sync client: 0 is success; engine errors are 0x2000 (8192) and above.
	 */
	public static class RetCode
	{
		public static String getRetCodeName(int retCode) {
			if (retCode == 0) {
				return "OK";
			}
			return (retCode >= 8192 ? "SYNC_ERROR_0x" : "ERROR_0x") + Integer.toHexString(retCode) + " (" + retCode + ")";
		}
	}
}
