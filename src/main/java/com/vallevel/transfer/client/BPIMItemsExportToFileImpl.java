/*
 * Adapts an IDataConnector to the PIMItemsExportToFile cursor: subclasses set the connector in
 * their constructors, open() initialises it and builds its id list, next() takes the next sync id,
 * and getId and getData read the entry for that id. Only open() reports a SyncException to its
 * caller, while getCount, next, getData and close log it and fall back to 0, false, null or
 * nothing. currentId stays null until next() runs, so getId and getData need a prior next().
 */
package com.vallevel.transfer.client;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;

import java.io.IOException;
import java.util.HashMap;

public abstract class BPIMItemsExportToFileImpl implements PIMItemsExportToFile
{
	private static final String tag = BPIMItemsExportToFileImpl.class.getSimpleName() + " - ";
	protected IDataConnector connector;

	private TSyncId currentId;

    public BPIMItemsExportToFileImpl() throws IOException
    {

    }

	@Override
	public final void open () throws IOException
	{
		final HashMap<String, Object> config = new HashMap<String, Object>();
		try
		{
			// Init, open and id-list creation must run in this order before any count or
			// iteration. A SyncException is logged and rethrown as an IOException, so open() fails
			// when the connector is unusable.
			connector.init( config, null );
			connector.open( 203 );
			connector.createListIds(true, false, 0);
		}
		catch (SyncException e)
		{
			Log.e( CoreConfig.logTag, tag, e );
			throw new IOException( e.getMessage(), e );
		}
	}

	@Override
	public final int getCount()
	{
		int count = 0;
		try
		{
			count = connector.getCount();
		}
		catch (SyncException e)
		{
			Log.e( CoreConfig.logTag, tag, e );
		}
		return count;
	}

	@Override
	public final boolean hasNext()
	{
		return connector.hasNextId();
	}

	@Override
	public final long getId()
	{
		return Long.valueOf( currentId.getId() );
	}

	@Override
	public final void close()
	{
		try
		{
			connector.close( null );
		}
		catch (SyncException e)
		{
			Log.e( CoreConfig.logTag, tag, e );
		}
	}

	@Override
	public final boolean next()
	{
		boolean hasNextId = false;
		try
		{
			currentId = connector.nextSyncId(true);
			// Returns whether another id follows the one just taken; a SyncException from
			// nextSyncId leaves currentId unchanged and returns false.
			hasNextId = connector.hasNextId();
		}
		catch (SyncException e)
		{
			Log.e( CoreConfig.logTag, tag, e );
		}
		return hasNextId;
	}

	@Override
	public final byte[] getData()
	{
		try
		{
			// A missing entry and a SyncException both give null, so null means no data either
			// way.
			final TSyncItem syncItem = connector.getEntry(currentId, 0, false);
			if ( syncItem != null )
			{
				return syncItem.Data;
			}
		}
		catch (SyncException e)
		{
			Log.e( CoreConfig.logTag, tag, e );
			return null;
		}
		return null;
	}

}
