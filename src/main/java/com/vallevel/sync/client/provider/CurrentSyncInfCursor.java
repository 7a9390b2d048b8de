/*
 * Exposes one sync-info record as a read-only cursor with a single row and the columns _id, dbId
 * and syncMode, so it can be returned where a Cursor is expected. Only integer reads of dbId and
 * syncMode and a long read of _id get an answer; every other typed read throws
 * UnsupportedOperationException.
 */
package com.vallevel.sync.client.provider;

import android.database.AbstractCursor;

public class CurrentSyncInfCursor extends AbstractCursor {

    private SyncProvider$TCurrentSyncInf syncInfo;

    public CurrentSyncInfCursor(SyncProvider$TCurrentSyncInf syncInf) {
		this.syncInfo = syncInf;
	}

	
	@Override
	public String[] getColumnNames() {
		return new String[]{
		        "_id",
		        "dbId",
		        "syncMode"
		    };
	}

	@Override
	public int getCount() {
		// A null record gives an empty cursor, so moving to the first row finds nothing.
		return syncInfo != null ? 1 : 0;
	}

	@Override
	public double getDouble(int column) {
		throw new UnsupportedOperationException("getDouble is not supported");
	}

	@Override
	public float getFloat(int column) {
        throw new UnsupportedOperationException("getFloat is not supported");
	}

	@Override
	public int getInt(int column) {
		int ret = 0;
		// Column indexes follow getColumnNames: 1 is dbId and 2 is syncMode. Index 0 (_id) cannot
		// be read as an int and throws.
		switch(column) {
		case 1: // dbId
			ret = syncInfo.dbId;
			break;
		case 2: // SyncMode:
			ret = syncInfo.syncMode;
            break;
		default:
			throw new UnsupportedOperationException("getInt is not supported");
		}
		return ret;
	}

	@Override
	public long getLong(int column) {
		long ret = 0;
		// Only column 0 (_id) is served, and it always reads as 0 because the single row has no
		// stored id.
		switch(column) {
		case 0: // id
			break;
		default:
			throw new UnsupportedOperationException("getLong is not supported");
		}
		return ret;
	}

	@Override
	public short getShort(int column) {
        throw new UnsupportedOperationException("getShort is not supported");
	}

	@Override
	public String getString(int column) {
        throw new UnsupportedOperationException("getString is not supported");
	}

	@Override
	public boolean isNull(int column) {
		throw new UnsupportedOperationException("isNull is not supported");
	}

}
