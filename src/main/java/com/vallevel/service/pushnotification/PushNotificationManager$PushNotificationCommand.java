package com.vallevel.service.pushnotification;

/**
 * Ordinals are used as listener map keys, so reordering the values changes which list each command
 * uses.
 */
public enum PushNotificationManager$PushNotificationCommand
{
	SYNC_SETTINGS, // 0
	SYNC, // 1
	COMMAND, // 2
	SET_GCM_TOKEN, // 3
	MESSAGE_GCM, // 4
	MESSAGE_TEXT, // 5
	MESSAGE_DATA // 6
}
