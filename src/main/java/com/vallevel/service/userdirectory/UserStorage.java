/*
 * Carries storage space figures and a list of UserData across a Parcel. writeToParcel writes
 * availableSpace, occupiedSpace and then the typed list. The Parcel constructor reads them back in
 * that same order, so changing one order without the other misreads the fields.
 */
package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserStorage implements Parcelable {

		public long availableSpace;
		
		public long occupiedSpace;
		
		public ArrayList<UserData> userDatas;
		
		/**
		 * Parcelable readers use this to rebuild instances through the Parcel constructor.
		 */
		public static final Parcelable.Creator<UserStorage> CREATOR = new Parcelable.Creator() {
	        public UserStorage createFromParcel(Parcel parcel) {
	            return new UserStorage(parcel);
	        }

	        public UserStorage[] newArray(int size) {
	            return new UserStorage[size];
	        }
	    };
		
		public UserStorage(Parcel in) {
			availableSpace = in.readLong();
			occupiedSpace = in.readLong();
			// The list must exist before readTypedList fills it.
			userDatas = new ArrayList<UserData>();
			in.readTypedList(userDatas, UserData.CREATOR);
		}
		
		public UserStorage() {
			// Starts with an empty list so userDatas is non-null from construction.
			userDatas = new ArrayList<UserData>();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flag) {
			parcel.writeLong(availableSpace);
			parcel.writeLong(occupiedSpace);
			parcel.createTypedArrayList(UserData.CREATOR);
			parcel.writeTypedList(userDatas);
		}

		public enum Type {
			ALL, AUDIO, CALLLOG, CONTACT, EVENT, IMAGE, MMS, SMS, VIDEO, DOC, MULTIMEDIA, TRASH, CONTACT_NO_ACCOUNT;
		}
	}
