/*
 * Turns one ContactAccount into a WBXML payload. encode() opens element 260, writes the account
 * type, name and a numeric mode as string children, then closes the element and returns the
 * writer's bytes. The connector builds one encoder per account in getEntry and sends these bytes
 * as the item's Data, tagged with CONTENT_TYPE.
 */
package com.vallevel.sync.client.connector.syncaccount;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.parser.WbXmlWriter;
import com.vallevel.tools.account.ContactAccount;

public class BSyncAccountObjectEncoder
{
	private static final boolean localDebug = BSyncAccountConnector.LOCAL_DEBUG;

	public static final String CONTENT_TYPE = "application/sync-account+wbxml";
	public static final String CONTENT_TYPE_VERSION = "1.0";
	
	/**
	 * The connector joins name, type and readOnly with this separator to build an account's hash
	 * text, so a change to any of the three changes the hash.
	 */
	public static final String SEPARATOR = "|#|";
	/**
	 * Order matters: the connector attaches the allowed values "1" and "2" to the property at
	 * index 2, so MODE must stay third.
	 */
	public static final String[] PROPERTIES = 
	{
		"NAME", "TYPE", "MODE"
	};
	
	private ContactAccount account;
	
	public BSyncAccountObjectEncoder(ContactAccount account)
	{
		this.account = account;
	}
	
	public final byte []encode() throws SyncException
	{
		WbXmlWriter writer = new WbXmlWriter(50);
		writer.startTag(16, 4625, false);
		writer.openTag(260);
		String itemType = account.type; 
		if(localDebug)
			Log.v(CoreConfig.logTag, "BSyncAccountObjectEncoder - encode itemType = "+itemType);
		if(!TextUtils.isEmpty(itemType) && itemType.startsWith("com.minonia"))
		{
			// every account type under this prefix is sent as the prefix itself
			itemType = "com.minonia";
			if(CoreConfig.DEBUG) 
				Log.v(CoreConfig.logTag, new StringBuilder("BSyncAccountObjectEncoder - encode change itemType = ").append(itemType).toString());
		}
		// 261: type, 262: name, 263: mode
		writer.writeStringTag(261, itemType);
		writer.writeStringTag(262, account.name);
		// Read-only accounts encode as "1" and writable ones as "2".
		int mode = (account.readOnly ? 1 : 2);
		writer.writeStringTag(263, Integer.toString(mode));
		
		writer.closeTag(260);
		writer.restorePrevious();
		return writer.takeBytes();
	}
}
