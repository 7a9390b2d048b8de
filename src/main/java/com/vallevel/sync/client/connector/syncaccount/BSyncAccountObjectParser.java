/*
 * Rebuilds a ContactAccount from the WBXML events of one encoded account. openStream records the
 * known tag being entered, handleText stores text in the field that tag selects, and closeStream
 * resets the tag to 0, so text outside those elements is dropped. Call getAccount() after parsing
 * ends.
 */
package com.vallevel.sync.client.connector.syncaccount;

import com.vallevel.sync.client.engine.parser.BSyncMLCommonReader;
import com.vallevel.sync.client.engine.parser.IWbXmlEvent;
import com.vallevel.sync.client.engine.parser.SYNCMLENUM;
import com.vallevel.sync.client.engine.parser.TOutputStream;
import com.vallevel.tools.account.ContactAccount;

import java.io.IOException;

public class BSyncAccountObjectParser extends BSyncMLCommonReader implements IWbXmlEvent
{
	private static final boolean localDebug = BSyncAccountConnector.LOCAL_DEBUG;
	
	private ContactAccount account = new ContactAccount();
	
	public ContactAccount getAccount()
	{
		return account;
	}
	
	@Override
	public final TOutputStream openStream(int aCodePage, int token) throws IOException
	{
		// A token that maps to no known tag gives 0 and leaves currentTag unchanged.
		int tag = SYNCMLENUM.TagTable.getTag(aCodePage, token);
		if(tag!=0)
		{
			currentTag = tag;
		}
		return null;
	}
	
	@Override
	public final void closeStream(int ac, int token) throws IOException
	{
		int tag = SYNCMLENUM.TagTable.getTag(ac, token);
		if(tag!=0)
		{
			currentTag = 0;
		}
	}
	
	@Override
	public final void writeData(byte []a_Data) throws IOException
    {
		
	}
	
	@Override
	public final boolean handleText(String text) throws IOException
	{
		if (text!=null && text.length()>0)
		{
			// 261: type, 262: name, 263: mode
			switch(currentTag)
			{
			case 261:
				account.type = text;
				break;
			case 262:
				account.name = text;
				break;
			case 263:
				// Only "1" sets readOnly; "2" or any other number clears it, and text that is not
				// a number throws NumberFormatException.
				account.readOnly = Integer.valueOf(text)==1;
				break;
			}
		}
		return false;
	}
}
