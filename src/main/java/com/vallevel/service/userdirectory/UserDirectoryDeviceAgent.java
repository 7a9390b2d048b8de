package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device agent of the user (one per device and application) as the user-directory server and
 * the DeviceAgents table hold it; parcelable so that the device list can go out in an Intent.
 */
public class UserDirectoryDeviceAgent implements Parcelable {

    public String label;
    public String deviceId;
    public String appId;
    public String deviceType;
    public String addressToken;
    public String addressTokenStatus;
    public String addressMsisdn;
    public String addressMsisdnStatus;
    public String addressPreference;
    public String physicalDeviceUri;
    public String deviceAgentUri;
    public String etag;
    public String url;
    public String guardedAgentStart;
    public String guardedAgentEnd;
    public int acknowledgementStatus;
    public int status;
    public String name;
    public String iconUrl;
    public String key;
    public int currentDevice;
    public long lastSyncDate;

    public UserDirectoryDeviceAgent() {
    }

    protected UserDirectoryDeviceAgent(Parcel in) {
        label = in.readString();
        deviceId = in.readString();
        appId = in.readString();
        deviceType = in.readString();
        addressToken = in.readString();
        addressTokenStatus = in.readString();
        addressMsisdn = in.readString();
        addressMsisdnStatus = in.readString();
        addressPreference = in.readString();
        physicalDeviceUri = in.readString();
        deviceAgentUri = in.readString();
        etag = in.readString();
        url = in.readString();
        guardedAgentStart = in.readString();
        guardedAgentEnd = in.readString();
        acknowledgementStatus = in.readInt();
        status = in.readInt();
        name = in.readString();
        iconUrl = in.readString();
        key = in.readString();
        currentDevice = in.readInt();
        lastSyncDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeString(deviceId);
        out.writeString(appId);
        out.writeString(deviceType);
        out.writeString(addressToken);
        out.writeString(addressTokenStatus);
        out.writeString(addressMsisdn);
        out.writeString(addressMsisdnStatus);
        out.writeString(addressPreference);
        out.writeString(physicalDeviceUri);
        out.writeString(deviceAgentUri);
        out.writeString(etag);
        out.writeString(url);
        out.writeString(guardedAgentStart);
        out.writeString(guardedAgentEnd);
        out.writeInt(acknowledgementStatus);
        out.writeInt(status);
        out.writeString(name);
        out.writeString(iconUrl);
        out.writeString(key);
        out.writeInt(currentDevice);
        out.writeLong(lastSyncDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserDirectoryDeviceAgent> CREATOR = new Parcelable.Creator<UserDirectoryDeviceAgent>() {
        @Override
        public UserDirectoryDeviceAgent createFromParcel(Parcel in) {
            return new UserDirectoryDeviceAgent(in);
        }

        @Override
        public UserDirectoryDeviceAgent[] newArray(int size) {
            return new UserDirectoryDeviceAgent[size];
        }
    };
}
