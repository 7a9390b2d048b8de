/*
 * Holds one shared resource: links, ids, name, type fields, MIME type, location, size and
 * last-modified date. It also derives the extension and two display strings lazily and caches them
 * in fields. Because getCount returns 1 and getSample returns the item itself, a lone resource
 * answers like a ResourceSummaryGroup of one.
 */
package com.minonia.cloudshare.containers;

import android.text.TextUtils;

import com.minonia.cloudshare.api.dto.Link;
import com.minonia.cloudshare.api.dto.ResourceGroup;
import com.minonia.cloudshare.helpers.ResourceViewHolder;
import com.minonia.cloudshare.visitors.ShareVisitor;
import com.minonia.containers.DetailFormatter;

import java.util.Date;
import java.util.List;

public class ShareResourceDescriptionItem extends AbstractCursorDescriptionItem<ResourceViewHolder> implements ResourceGroup {
    /**
     * Stored instances deserialize only while this value stays unchanged.
     */
    private static final long serialVersionUID = -7881667193884406731L;

    private List<Link> mLinks;

    private String mUid;

    private String mName;

    private String mType;

    private String mSubType;

    private String mMimeType;

    private String mResourceId;

    private String mLocation;

    private long mSize;

    /**
     * Null until getExtension first runs with a non-null name, and then cached.
     */
    private  String mExtension;

    private Date mLastModifiedDate;

    private String mFormattedLastModifiedDate;

    /**
     * Cached display text for the size, filled by getFormattedSize.
     */
    private String mFormattedSize;

    public ShareResourceDescriptionItem() {
        super();
    }

    public void setLinks(List<Link> links) {
        mLinks = links;
    }

    public List<Link> getLinks() {
        return mLinks;
    }

    public void setUid(String id) {
        mUid = id;
    }

    public String getUid() {
        return mUid;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getExtension() {
        // Once computed, the extension is not cleared by setName, so it reflects the name seen at
        // the first call. A null name returns null and caches nothing.
        if (null == mExtension && null != mName) {
            int extensionStartIndex = mName.lastIndexOf(".");
            mExtension = "";
            // The dot must sit after the first character. "report.pdf" gives "pdf", "a.tar.gz"
            // gives "gz", while ".hidden" (index 0), "notes" (index -1) and "file." (nothing after
            // the dot) all give "".
            if (extensionStartIndex > 0) {
                mExtension = mName.substring(extensionStartIndex + 1);
            }
        }
        return mExtension;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    public String getSubType() {
        return mSubType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setResourceId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public void setLastModifiedDate(Date date) {
        mLastModifiedDate = date;
    }

    @Override
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public String getFormattedLastModifiedDate(DetailFormatter detailFormatter) {
        // TextUtils.isEmpty treats both null and "" as missing, so an empty formatter result is
        // requested again on every call.
        if (TextUtils.isEmpty(mFormattedLastModifiedDate)) {
            mFormattedLastModifiedDate = detailFormatter.getLastModifiedDateText();
        }
        return mFormattedLastModifiedDate;
    }

    public String getFormattedSize(DetailFormatter detailFormatter) {
        // Only null counts as missing here, so an empty size text is cached and kept.
        if (null == mFormattedSize) {
            mFormattedSize = detailFormatter.getSizeText().toString();
        }
        return mFormattedSize;
    }

    @Override
    public void acceptVisitor(ShareVisitor visitor, ResourceViewHolder arg) {

    }

    /**
     * A single resource always counts as one, matching ResourceSummaryGroup.getCount.
     */
    public int getCount() {
        return 1;
    }

    /**
     * A single resource is its own sample, matching ResourceSummaryGroup.getSample.
     */
    public ShareResourceDescriptionItem getSample() {
        return this;
    }

    @Override
    public String toString() {
        // mContentToken is inherited, since this class does not declare it. The extension and both
        // formatted caches are left out of the output.
        return "ShareResourceDescriptionItem{" +
                "mLinks=" + mLinks +
                ", mUid='" + mUid + '\'' +
                ", mName='" + mName + '\'' +
                ", mType='" + mType + '\'' +
                ", mSubType='" + mSubType + '\'' +
                ", mMimeType='" + mMimeType + '\'' +
                ", mResourceId='" + mResourceId + '\'' +
                ", mLocation='" + mLocation + '\'' +
                ", mContentToken='" + mContentToken + '\'' +
                ", mSize=" + mSize +
                ", mLastModifiedDate=" + mLastModifiedDate +
                '}';
    }
}
