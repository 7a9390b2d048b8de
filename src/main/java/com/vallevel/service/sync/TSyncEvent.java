/*
 * Carries one sync event (state, database id, item name, four generic long values, error code and
 * sync type) across process or component boundaries as an Android Parcelable. writeToParcel writes
 * the nine fields in one fixed order, and readFromParcel reads them back in that same order.
 * CREATOR rebuilds an event through the Parcel constructor.
 */
package com.vallevel.service.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class TSyncEvent  implements Parcelable
{
	// sync state + database id + item name + generic params + error code + sync type
	public int _syncState;
	public int _dbId;
	public String _itemName;
	public long _param1;
	public long _param2;
	public long _param3;
	public long _param4;
	public int _errorCode;
	public int _syncType;

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	public TSyncEvent( int p_syncState, int p_dbId, String p_itemName, long p_param1, long p_param2, long p_param3, long p_param4, int p_errorCode, int p_syncType )
	{
		_syncState = p_syncState;
		_dbId = p_dbId;
		_itemName = p_itemName;
		_param1 = p_param1;
		_param2 = p_param2;
		_param3 = p_param3;
		_param4 = p_param4;
		_errorCode = p_errorCode;
		_syncType = p_syncType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// This order must stay identical to readFromParcel, since a Parcel stores no field names.
		dest.writeInt(_syncState);
		dest.writeInt(_dbId);
		// writeString accepts null, and readString returns it as null.
		dest.writeString(_itemName);
		dest.writeLong(_param1);
		dest.writeLong(_param2);
		dest.writeLong(_param3);
		dest.writeLong(_param4);
		dest.writeInt(_errorCode);
		dest.writeInt(_syncType);
	}

	private void readFromParcel(Parcel in) {

		_syncState = in.readInt();
		_dbId = in.readInt();
		_itemName = in.readString();
		_param1 = in.readLong();
		_param2 = in.readLong();
		_param3 = in.readLong();
		_param4 = in.readLong();
		_errorCode = in.readInt();
		_syncType = in.readInt();
	}


	public static final Parcelable.Creator<TSyncEvent> CREATOR = new Parcelable.Creator<TSyncEvent>() {

		@Override
		public TSyncEvent createFromParcel(Parcel source) {
			return new TSyncEvent(source);
		}

		@Override
		public TSyncEvent[] newArray(int size) {
			return new TSyncEvent[size];
		}

	};

	public TSyncEvent(Parcel in) {
		readFromParcel(in);
	} 
}
