package com.vallevel.sync.client.pim;

import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;

import java.util.Enumeration;
import java.util.List;

/**
 * Enumerates sync ids; populate must run before count or enumeration, and release frees its
 * resources.
 */
public interface ISyncIdEnumeration extends Enumeration<TSyncId>
{
	public void populate(int type, IFields defaultFields, ListIAdditionalPIM listAdditionalPim, List<Long> lstLocalIds) throws PIMException;
	
	public int count() throws PIMException;
	
	public void release();
}
