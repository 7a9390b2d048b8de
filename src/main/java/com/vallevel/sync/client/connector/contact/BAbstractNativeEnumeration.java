package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.database.SelectInIterator;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Generic enumeration for native Android PIM data (contact and event).
 */
public abstract class BAbstractNativeEnumeration implements ISyncIdEnumeration
{
	// -- Constants --

	/** Enables detailed debug logs. */
	protected static final boolean localDebug = BPimConnector.LOCAL_DEBUG;

	// -- Member data --

	protected Context context;
	/**
	 * At most one of cursor and suspendIterator is open after populate: cursor for normal queries,
	 * suspendIterator when resuming.
	 */
	protected Cursor cursor;
	protected SelectInIterator suspendIterator;
	protected boolean hasCurrentElement;
	/**
	 * -1 means the count is unknown; count() computes it lazily. Resumed enumerations set it to the
	 * number of resumed ids in populate.
	 */
	protected int count = -1;
	protected Uri enumUri;
	protected IFields fields;
	protected int syncType;

	/**
	 * Creates an {@link BAbstractNativeEnumeration} object.
	 * 
	 * @param aContext
	 *            Context used for querying Android PIM data.
	 * @throws PIMException
	 *             Thrown if a problem occurs during the creation of the
	 *             enumeration.
	 */
	public BAbstractNativeEnumeration(final Context aContext) throws PIMException
	{
		this.context = aContext;
	}

	/**
	 * Sets the parameters of this enumeration that enable the interpretation of
	 * the returned <code>Object</code>.
	 * This method also queries Android PIM data and makes
	 * the first item accessible through the {@link #nextElement()} method.
	 * 
	 * @param theSyncType
	 *            Sync type (0 for fast sync, otherwise slow sync).
	 * @param theFields
	 *            Fields of interest, used for determining which type of object
	 *            is returned in this enumeration.
	 * @param theListIAdditionalPIMList
	 *            Additional PIM objects, used for reading additional fields
	 *            handled in the enumeration.
	 * @param someResumeAcceptedIds
	 *            List of identifiers of the items to be synced (applicable only
	 *            in the case of resuming a suspend synchronisation).
	 * @throws PIMException
	 *             Thrown if an error occurs during the setting of the
	 *             enumeration parameters.
	 */
	@Override
	public final void populate(final int theSyncType, final IFields theFields,
			final ListIAdditionalPIM theListIAdditionalPIMList, final List<Long> someResumeAcceptedIds)
			throws PIMException
	{
		// populate may be called again on the same object; any cursor or iterator left open from
		// the last call is closed first.
		this.syncType = theSyncType;
		this.fields = theFields;

		// A new enumeration can be set
		// Check previous values
		if (this.enumUri == null)
		{
			this.enumUri = getEnumUri();

			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag,
						"SYNC - BAbstractNativeEnumeration - setEnumerationParams, enum URI = " + this.enumUri);
			}
		}

		if (suspendIterator != null)
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag,
						"SYNC - BAbstractNativeEnumeration - setEnumerationParams: closing suspend iterator (server probably refuses the resume with status 508)");
			}
			suspendIterator.close();
			suspendIterator = null;
		}

		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}

		// Sync type 0 is fast sync. Any other value takes the slow sync branch.
		if (this.syncType == 0)
		{
			if (someResumeAcceptedIds == null)
			{
				if (CoreConfig.verbose)
				{
					SqlTools.logCall("SYNC - BAbstractNativeEnumeration - ",
							"setEnumerationParams query uri=" + this.enumUri, StackTools.getCallerLocation());
				}
				// Fast sync first request
				this.cursor = this.context.getContentResolver().query(this.enumUri, getProjection(),
						getFastSyncSelection(),
						null, null);
				// Assumes query returns a non-null cursor; a null cursor would throw here.
				count = this.cursor.getCount();
			}
			else
			{
				if (localDebug)
				{
					Log.d(CoreConfig.logTag,
							"SYNC - BAbstractNativeEnumeration - setEnumerationParams, resume count = "
									+ someResumeAcceptedIds.size());
				}

				// Resume synchronization (utility query)
				this.suspendIterator = new SelectInIterator(this.context,
						this.enumUri,
						getProjection(),
						getResumeSelection(),
						null,
						someResumeAcceptedIds.iterator(),
						someResumeAcceptedIds.size());
				count = someResumeAcceptedIds.size();
			}
		}
		else
		{ // Slow sync

			if (CoreConfig.verbose)
			{
				Log.w(CoreConfig.logTag, "SYNC - BAbstractNativeEnumeration - setEnumerationParams query uri=" + this.enumUri
						+ ", CALLER=" + StackTools.getCallerLocation());
			}

			this.cursor = this.context.getContentResolver().query(this.enumUri, getProjection(),
					getSlowSyncSelection(),
					null, null);
			count = this.cursor.getCount();

			// Replace the given id list with the ids returned by the slow sync query
			if (someResumeAcceptedIds != null && this.cursor.moveToFirst())
			{
				someResumeAcceptedIds.clear();
				do
				{
					someResumeAcceptedIds.add(Long.valueOf(this.cursor.getLong(getColumnIndex(EnumColumn.ID))));
				} while (this.cursor.moveToNext());
			}
		}

		// Move to first element
		this.hasCurrentElement = false;
		// In resume mode, hasCurrentElement comes only from the iterator; the cursor is always
		// null there.
		if (this.suspendIterator != null && this.suspendIterator.hasNext())
		{
			this.hasCurrentElement = true;
		}
		else if (this.cursor != null)
		{
			this.hasCurrentElement = this.cursor.moveToFirst();
			if (!this.hasCurrentElement)
			{
				// An empty result releases the cursor right away, so nextElement then returns
				// null.
				this.cursor.close();
				this.cursor = null;
			}
		}
	}

	/**
	 * Returns the number of elements managed by this <CODE>Enumeration</CODE>
	 * for the synchronization.
	 * 
	 * @return Number of elements in this enumeration or 0 if this information
	 *         is not available.
	 */
	@Override
	public final int count()
	{
		if (this.count < 0)
		{

			if (localDebug)
			{
				Log.d(CoreConfig.logTag,
						"SYNC - BAbstractNativeEnumeration - getCount: no count available, determine it now.");
			}

			if (CoreConfig.verbose)
			{
				SqlTools.logCall("SYNC - BAbstractNativeEnumeration - ",
						"getCount query uri=" + this.enumUri, StackTools.getCallerLocation());
			}
			Cursor c = null;
			try
			{
				if (this.enumUri == null)
				{
					this.enumUri = getEnumUri();

					if (localDebug)
					{
						Log.d(CoreConfig.logTag,
								"SYNC - BAbstractNativeEnumeration - getCount, enum URI = " + this.enumUri);
					}
				}
				// An empty projection is enough because only the row count is needed.
				c = this.context.getContentResolver().query(this.enumUri, new String[0], getSlowSyncSelection(), null,
						null);
				if (c != null)
				{
					this.count = c.getCount();
				}
			}
			catch (PIMException e)
			{
				Log.e(CoreConfig.logTag, "SYNC - BAbstractNativeEnumeration - getCount: PIM exception.",
						e);
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
		}

		if (localDebug)
		{
			Log.d(CoreConfig.logTag, "SYNC - BAbstractNativeEnumeration - getCount: " + this.count);
		}
		// A failed or null query is reported as 0, which is also cached, so count() does not
		// retry.
		if (this.count < 0)
		{
			this.count = 0;
		}

		return this.count;
	}

	@Override
	public TSyncId nextElement()
	{
		return nextSyncId();
	}

	@Override
	public boolean hasMoreElements()
	{
		return this.hasCurrentElement;
	}

	/**
	 * Returns the next element (i.e. {@link TSyncId} object containing the
	 * item read) thanks to the current item pointed by the cursor,
	 * manages suspend mode and moves the cursor to the next item.
	 * 
	 * @return Next item.
	 */
	private TSyncId nextSyncId()
	{
		TSyncId next = null;

		if (this.hasCurrentElement && (this.cursor != null || this.suspendIterator != null))
		{
			if (this.suspendIterator != null)
			{
				// Suspend mode
				Cursor item = null;
				long id = -1;

				try
				{
					item = this.suspendIterator.next();
					if (item == null)
					{
						this.hasCurrentElement = false;
						this.suspendIterator.close();
						this.suspendIterator = null;
					}
					else
					{
						id = item.getLong(getColumnIndex(EnumColumn.ID));
						if (localDebug)
						{
							Log.d(CoreConfig.logTag,
									"SYNC - BAbstractNativeEnumeration - nextElement: suspended mode, next id = " + id);
						}

						// A SYNC1 value above 0 marks the item as an update (2); otherwise it is
						// an add (1).
						int updateCount = item.getInt(getColumnIndex(EnumColumn.SYNC1));
						Object pim = readItem(item);
						next = new TSyncId(Long.toString(id), updateCount > 0 ? 2 : 1, pim);

						this.hasCurrentElement = this.suspendIterator.hasNext();
						if (!this.hasCurrentElement)
						{
							if (localDebug)
							{
								Log.d(CoreConfig.logTag,
										"SYNC - BAbstractNativeEnumeration - nextElement: Cannot find next item");
							}
							this.suspendIterator.close();
							this.suspendIterator = null;
						}
					}
				}
				catch (PIMException e)
				{
					Log.e(CoreConfig.logTag,
							"SYNC - BAbstractNativeEnumeration - nextElement: error loading suspended item with id = "
									+ id);
					NoSuchElementException ex = new NoSuchElementException(e.getMessage());
					throw ex;
				}
			}
			else
			{
				try
				{
					// Note: item read (deleted and sync) for fast sync resynchro are done directly without loading real
					// item
					if (this.syncType == 0)
					{

						long id = this.cursor.getLong(getColumnIndex(EnumColumn.ID));
						int deleted = this.cursor.getInt(getColumnIndex(EnumColumn.DELETED));
						if (localDebug)
						{
							Log.d(CoreConfig.logTag,
									"SYNC - BAbstractNativeEnumeration - nextElement: fast sync mode, next id = " + id);
						}

						// Deleted rows become a delete (3) without reading the item, since there
						// is nothing left to load.
						if (deleted > 0)
						{
							next = new TSyncId(Long.toString(id), 3, null);
						}
						else
						{
							int updateCount = this.cursor.getInt(getColumnIndex(EnumColumn.SYNC1));
							try
							{
								Object pim = readItem(this.cursor);
								next = new TSyncId(Long.toString(id), updateCount > 0 ? 2 : 1,
										pim);
							}
							catch (PIMException e)
							{
								NoSuchElementException ex = new NoSuchElementException(e.getMessage());
								throw ex;
							}
						}
					}
					else
					{
						try
						{
							long id = this.cursor.getLong(getColumnIndex(EnumColumn.ID));
							Object pim = readItem(this.cursor);
							next = new TSyncId(Long.toString(id), pim);

							if (localDebug)
							{
								Log.d(CoreConfig.logTag,
										"SYNC - BAbstractNativeEnumeration - nextElement: slow sync mode, next id = "
												+ id);
							}
						}
						catch (PIMException ex)
						{
							NoSuchElementException exx = new NoSuchElementException(ex.getMessage());
							throw exx;
						}
					}
				}
				finally
				{
					// Equivalent to move the cursor of the iterator to the next object
					this.hasCurrentElement = this.cursor.moveToNext();
					if (!this.hasCurrentElement)
					{
						this.cursor.close();
						this.cursor = null;
					}
				}
			}
		}
		else
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag,
						"SYNC - BAbstractNativeEnumeration - nextElement: no more elements");
			}
		}

		return next;
	}

	@Override
	public final void release()
	{
		if (localDebug)
		{
			Log.d(CoreConfig.logTag, "SYNC - BAbstractNativeEnumeration - close()");
		}

		if (this.cursor != null)
		{
			this.cursor.close();
			this.cursor = null;
		}
		if (this.suspendIterator != null)
		{
			this.suspendIterator.close();
			this.suspendIterator = null;
		}
		// After release the context is released and the enumeration cannot be populated again.
		this.context = null;
	}

	/**
	 * Builds an object according to the provided id and the fields of interest.
	 * In fact, the object is read from Android PIM application. <br>
	 * Note: this method does not close any opened cursor, thus the user must
	 * take care of this task on its side.
	 * 
	 * @param theCursor
	 *            Cursor pointing to the item to read.
	 * @return Object of type <CODE>Contact</CODE> or <CODE>Event</CODE>
	 * @throws PIMException
	 */
	protected abstract Object readItem(Cursor theCursor) throws PIMException;

	protected abstract String[] getProjection();

	/**
	 * Returns the uri to be used to query the PIM data.
	 * 
	 * @return Uri to be used to query the PIM data.
	 * @throws PIMException
	 */
	protected abstract Uri getEnumUri() throws PIMException;

	/**
	 * Returns the selection clause to be used when returning the
	 * resumed elements (for suspended mode).
	 * 
	 * @return Selection clause to be used when returning the
	 *         resumed elements.
	 */
	protected abstract String getResumeSelection();

	/**
	 * Returns the selection clause to be used during fast
	 * synchronization.
	 * 
	 * @return Selection clause to be used during fast
	 *         synchronization.
	 */
	protected abstract String getFastSyncSelection();

	/**
	 * Returns the selection clause to be used during slow
	 * synchronization.
	 * 
	 * @return Selection clause to be used during slow
	 *         synchronization.
	 */
	protected abstract String getSlowSyncSelection();

	/**
	 * Subclasses map each logical column to its index in their own projection.
	 */
	protected abstract int getColumnIndex(final EnumColumn theEnumColumn);

	/**
	 * Logical columns that subclasses map to real projection indexes.
	 */
	public enum EnumColumn
	{
		ID,
		DELETED,
		SYNC1,
		SYNC2,
		VERSION,
		SYNC3
	}
}
