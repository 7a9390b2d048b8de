/*
 * Holds one period's contact activity: a timestamp, an integer range and up to two icon URIs. It
 * is either loaded from shared preferences under a key prefix or rebuilt from a Parcel. Preference
 * keys are the prefix plus the RemoteAccessManager suffixes. writeToParcel and the Parcel
 * constructor must keep the same field order: long, int, then string list.
 */
package com.vallevel.service.remoteaccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallevel.tools.DateTools;
import com.vallevel.tools.SharedPreferencesManager;

import java.text.ParseException;
import java.util.ArrayList;

public class RemoteAccessContactActivity implements Parcelable {

    /**
     * Epoch milliseconds, since RemoteAccessManager feeds it to Calendar.setTimeInMillis; it stays
     * 0 when the date key is empty or parsing fails.
     */
    public long date;
    public int contentRange;
    public ArrayList<String> iconUris = new ArrayList<String>();

    /**
     * Key prefix such as qRetrievePeriod1; it is not written to the Parcel, so it stays null in
     * unparcelled copies.
     */
    private String prefsKey;

    public static final Parcelable.Creator<RemoteAccessContactActivity> CREATOR = new Parcelable.Creator() {
        public RemoteAccessContactActivity createFromParcel(Parcel in) {
            return new RemoteAccessContactActivity(in);
        }

        public RemoteAccessContactActivity[] newArray(int size) {
            return new RemoteAccessContactActivity[size];
        }
    };

    public RemoteAccessContactActivity(SharedPreferencesManager sharedPreferencesManager, String prefsSuffix) {
        prefsKey = prefsSuffix;
        load(sharedPreferencesManager);
    }

    private boolean load(SharedPreferencesManager sharedPreferencesManager) {
        // With a null manager or an empty prefix nothing is read, leaving date 0, contentRange 0
        // and iconUris empty.
        if (sharedPreferencesManager != null && !TextUtils.isEmpty(prefsKey)){
            String dateString = sharedPreferencesManager.getString(prefsKey + RemoteAccessManager.PREF_DATE, "");
            if (!TextUtils.isEmpty(dateString)) {
                try {
                    date = DateTools.parseIsoDateTime(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            contentRange = sharedPreferencesManager.getInt(prefsKey + RemoteAccessManager.PREF_CONTENTRANGE, 0);
            // Icon keys add an index after the suffix, e.g. qRetrievePeriod1_PREF_ICONURI1 and
            // ..._PREF_ICONURI2; empty values are skipped, so the list holds zero to two entries.
            iconUris.clear();
            String iconUri = sharedPreferencesManager.getString(prefsKey + RemoteAccessManager.PREF_ICONURI + "1", "");
            if (!TextUtils.isEmpty(iconUri))
                iconUris.add(iconUri);
            iconUri = sharedPreferencesManager.getString(prefsKey + RemoteAccessManager.PREF_ICONURI + "2", "");
            if (!TextUtils.isEmpty(iconUri))
                iconUris.add(iconUri);
        }
        return false;
    }

    public RemoteAccessContactActivity(Parcel parcel) {
        date = parcel.readLong();
        contentRange = parcel.readInt();
        // Reads back in exactly the order writeToParcel wrote: long, int, string list.
        iconUris = new ArrayList<String>();
        parcel.readStringList(iconUris);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(date);
        out.writeInt(contentRange);
        out.writeStringList(iconUris);
    }

}
