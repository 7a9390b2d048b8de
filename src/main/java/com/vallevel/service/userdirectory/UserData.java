/*
 * Parcelable holder for one storage entry's type plus its total and used byte counts, written to
 * and rebuilt from a Parcel.
 */
package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

public class UserData implements Parcelable {
	
    public static final Creator<UserData> CREATOR = new Creator<UserData>() {
        @Override
        public final UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        @Override
        public final UserData[] newArray(int size) {
            return new UserData[size];
        }
    };
	
	public UserStorage.Type 			storageType;
	public long							totalBytes;
	public long							usedBytes;

	public UserData() {
	}

	public UserData(final Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them: type ordinal, total,
		// used. The type is rebuilt from its ordinal, so reordering the UserStorage.Type constants
		// changes what a parcelled value decodes to.
		this.storageType = UserStorage.Type.values()[in.readInt()];
		this.totalBytes = in.readLong();
		this.usedBytes = in.readLong();
	}

	@Override
	public int describeContents() {
		// nothing specific
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// storageType must be set before writing, since its ordinal is taken here.
		dest.writeInt(this.storageType.ordinal());
		dest.writeLong(this.totalBytes);
		dest.writeLong(this.usedBytes);
	}
}
