package com.vallevel.sync.client.engine.engineclient;

/**
 * Entry types of a calendar item, as the X-ENTRY-TYPE value names them: 1 a timed appointment,
 * 2 a yearly anniversary, 3 an all-day event. 0 is an unknown type.
 */
public class CLIENTENUM$DatabaseTypeId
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
