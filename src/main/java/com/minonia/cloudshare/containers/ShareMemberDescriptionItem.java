package com.minonia.cloudshare.containers;

import java.io.Serializable;

/**
 * A member of a share: who, with which role and status.
 */
public class ShareMemberDescriptionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mUid;
    private String mName;
    private String mRole;
    private String mStatus;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String role) {
        mRole = role;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    @Override
    public String toString() {
        return "ShareMemberDescriptionItem{" + mUid + ", " + mName + ", " + mRole + ", " + mStatus + "}";
    }
}
