package com.vallevel.api.userdirectory.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallevel.api.contactsimport.impl.DefaultAccount;

/**
 * {@link RemoteAccount} support parcelable.
 */
public class RemoteAccount extends DefaultAccount implements Parcelable {

    /** The Constant serialVersionUID. */
    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 257672005562437610L;

    /**
     * Rebuilds an account from a parcel written by writeToParcel. The fields must be read in
     * exactly the order and with the types they were written, or every later value shifts.
     */
    public RemoteAccount(Parcel in) {
        super(null);
        _accountDisplayName = in.readString();
        _accountName = in.readString();
        _accountType = in.readString();
        _authorities = in.readInt();
        // Booleans travel as ints, and any nonzero value reads back as true.
        _isReadWrite = in.readInt() != 0;
        _isSim = in.readInt() != 0;
        _isDefault = in.readInt() != 0;
        _isSlave = in.readInt() != 0;
        // The count is a long in both directions. Reading it as an int would desynchronize
        // anything read after this account in the same parcel.
        _contactCount = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the exact order the Parcel constructor reads them. Adding a field means
     * changing both places at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_accountDisplayName);
        dest.writeString(_accountName);
        dest.writeString(_accountType);
        dest.writeInt(_authorities);
        dest.writeInt(_isReadWrite ? 1 : 0);
        dest.writeInt(_isSim ? 1 : 0);
        dest.writeInt(_isDefault ? 1 : 0);
        dest.writeInt(_isSlave ? 1 : 0);
        dest.writeLong(_contactCount);
    }

    /**
     * {@link RemoteAccount} Creator.
     */
    public static final Parcelable.Creator<RemoteAccount> CREATOR = new Parcelable.Creator<RemoteAccount>() {

        @Override
        public RemoteAccount createFromParcel(Parcel parcel) {
            return new RemoteAccount(parcel);
        }

        @Override
        public RemoteAccount[] newArray(int size) {
            return new RemoteAccount[size];
        }
    };

    /**
     * Constructor the class
     *
     * @param accountDisplayName user account displayed name
     * @param accountName user account name
     * @param accountType user account type
     * @param isReadWrite the account is read-write (true) or not
     * @param isSim the card is sim account (true) or not
     * @param isDefault the card is default account (true) or not
     * @param isSlave the card is slave account (true) or not
     */
    public RemoteAccount(String accountDisplayName, String accountName, String accountType, boolean isReadWrite, boolean isSim, boolean isDefault, boolean isSlave) {
        // The authorities are passed as -1 and the seventh flag as false. Only the remaining
        // values come from the caller.
        super(accountDisplayName, accountName, accountType, -1, isReadWrite, isSim, false, isDefault, isSlave);
    }
}
