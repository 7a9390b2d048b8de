/*
 * Serializable holder for one group of share resources: a type, an optional subtype, a count and
 * one sample resource. It implements ResourceGroup next to ShareResourceDescriptionItem, whose
 * getCount returns 1 and whose getSample returns itself, so a single resource and a group expose
 * the same pair of readers. All fields are plain and mutable.
 */
package com.minonia.cloudshare.api.dto;

import com.minonia.cloudshare.containers.ShareResourceDescriptionItem;

import java.io.Serializable;

public class ResourceSummaryGroup implements ResourceGroup, Serializable {
    /**
     * Instances stored with this value deserialize only while it stays unchanged.
     */
    private static final long serialVersionUID = -7477064741106487833L;

    private String mType;
    private String mSubType;
    private int mCount;
    private ShareResourceDescriptionItem mSample;

    public ResourceSummaryGroup() {}

    /**
     * The subtype stays null here and is set only through setSubType. The count is stored as
     * given, with no range check.
     */
    public ResourceSummaryGroup(String type, int count, ShareResourceDescriptionItem sample) {
		mType = type;
		mCount = count;
		mSample = sample;
	}

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void setSample(ShareResourceDescriptionItem sample) {
        mSample = sample;
    }

    public ShareResourceDescriptionItem getSample() {
        return mSample;
    }
}
