/*
 * Holds the state of one share as plain fields with getters and setters. These cover links, owner
 * and sharer, resource and member lists with separately stored totals, permissions, expiry, dates,
 * visibility, an invite key and summary groups of resources. Values are read back exactly as set,
 * with two exceptions: getResourceSummaryGroupCount maps a null list to zero, and
 * getDisplayedCreationDate asks a DetailFormatter for text once and caches it. List setters keep
 * the caller's list itself, so a change to that list after setting shows through this item.
 */
package com.minonia.cloudshare.containers;

import com.minonia.cloudshare.api.dto.Link;
import com.minonia.cloudshare.api.dto.ResourceSummaryGroup;
import com.minonia.cloudshare.api.dto.User;
import com.minonia.cloudshare.helpers.CursorViewHolder;
import com.minonia.cloudshare.visitors.ShareVisitor;
import com.minonia.containers.DetailFormatter;

import java.util.Date;
import java.util.List;

public class ShareDescriptionItem extends AbstractCursorDescriptionItem<CursorViewHolder> {
    /**
     * Stored instances deserialize only while this value stays unchanged.
     */
    private static final long serialVersionUID = 3307288454646371388L;

    private List<Link> mLinks;
    private User mOwner;
    private User mSharer;

    private List<ShareResourceDescriptionItem> mResources;
    /**
     * This total is set on its own. Nothing here derives it from mResources or checks it against
     * that list's size.
     */
    private int mTotalResourceCount;

    private List<ShareMemberDescriptionItem> mMembers;
    /**
     * This total is set on its own, independent of the size of mMembers.
     */
    private int mTotalMemberCount;

    private String mNotificationMessage;
    private String mPermissions;
    /**
     * Kept separately from mExpirationDate. Neither field is computed from the other in this
     * class.
     */
    private int mExpiresIn;
    private Date mExpirationDate;
    private Date mLastModifiedDate;
    private Date mInboundLastModifiedDate;
    private String mVisibility;
    private String mPublicInviteKey;

    /**
     * May be null. getResourceSummaryGroupCount treats null as an empty list.
     */
    private List<ResourceSummaryGroup> mResourceSummaryGroups;

    /**
     * Because this field is transient, it comes back null after deserialization and is formatted
     * again on the next request.
     */
    private transient String displayedCreationDate;

	private boolean mViewedSinceShareLastModified;

    public ShareDescriptionItem() {
        super();
    }


    public void setLinks(List<Link> links) {
        mLinks = links;
    }

    public List<Link> getLinks() {
        return mLinks;
    }

    public void setOwner(User owner) {
        mOwner = owner;
    }

    public User getOwner() {
        return mOwner;
    }

    public User getSharer() {
        return mSharer;
    }

    public void setSharer(User sharer) {
        this.mSharer = sharer;
    }

    public void setResources(List<ShareResourceDescriptionItem> resources) {
        mResources = resources;
    }

    public List<ShareResourceDescriptionItem> getResources() {
        return mResources;
    }

    public int getTotalResourceCount() {
        return mTotalResourceCount;
    }

    public void setTotalResourceCount(int totalResourceCount) {
        mTotalResourceCount = totalResourceCount;
    }

    public List<ShareMemberDescriptionItem> getMembers() {
        return mMembers;
    }

    /**
     * Replaces the whole member list by reference. mTotalMemberCount is not updated.
     */
    public void setMember(List<ShareMemberDescriptionItem> member) {
        mMembers = member;
    }

    public int getTotalMemberCount() {
        return mTotalMemberCount;
    }

    public void setTotalMemberCount(int totalMemberCount) {
        mTotalMemberCount = totalMemberCount;
    }

    public String getNotificationMessage() {
        return mNotificationMessage;
    }

    public void setNotificationMessage(String message) {
        mNotificationMessage = message;
    }

    public String getPermissions() {
        return mPermissions;
    }

    public void setPermissions(String permissions) {
        mPermissions = permissions;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        mExpiresIn = expiresIn;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        mExpirationDate = expirationDate;
    }

    @Override
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    public Date getInboundLastModifiedDate() {
        return mInboundLastModifiedDate;
    }

    public void setInboundLastModifiedDate(Date inboundLastModifiedDate) {
        mInboundLastModifiedDate = inboundLastModifiedDate;
    }

    public String getVisibility() {
        return mVisibility;
    }

    public void setVisibility(String visibility) {
        mVisibility = visibility;
    }

    public String getPublicInviteKey() {
        return mPublicInviteKey;
    }

    public void setPublicInviteKey(String publicInviteKey) {
        mPublicInviteKey = publicInviteKey;
    }

    public List<ResourceSummaryGroup> getResourceSummaryGroups() {
        return mResourceSummaryGroups;
    }

    /**
     * Replaces the summary-group list by reference. That list is what getResourceSummaryGroups and
     * getResourceSummaryGroupCount read.
     */
    public void setResourcesSummaryGroup(List<ResourceSummaryGroup> resources) {
        mResourceSummaryGroups = resources;
    }


    @Override
    public synchronized void acceptVisitor(ShareVisitor visitor, CursorViewHolder arg) {

    }

    /**
     * Returns 0 for a null list, so callers can loop or size views without a null check. For
     * example, null gives 0 and a list of three gives 3.
     */
    public int getResourceSummaryGroupCount() {
        return mResourceSummaryGroups == null ? 0 : mResourceSummaryGroups.size();
    }

    /**
     * The formatter is consulted only while the cache is null. Later calls return the first text
     * even when passed a different formatter.
     */
    public String getDisplayedCreationDate(DetailFormatter detailFormatter) {
        // formatted once and cached
        if (displayedCreationDate == null) {
            getCreationDate();
            // If the formatter returns null, the cache stays null and the formatter is asked again
            // on the next call.
            displayedCreationDate = detailFormatter.getCreationDateText();
        }
        return displayedCreationDate;
    }

    public boolean isViewedSinceShareLastModified() {
        return mViewedSinceShareLastModified;
    }

    public void setViewedSinceShareLastModified(boolean viewedSinceShareLastModified) {
        this.mViewedSinceShareLastModified = viewedSinceShareLastModified;
    }

    /**
     * Nested lists print through their own toString. The creation date shows null until
     * getDisplayedCreationDate has run.
     */
    @Override
    public String toString() {
        return "ShareDescriptionItem{" +
                "mLinks=" + mLinks +
                ", mOwner=" + mOwner +
                ", mSharer=" + mSharer +
                ", mResources=" + mResources +
                ", mTotalResourceCount=" + mTotalResourceCount +
                ", mMembers=" + mMembers +
                ", mTotalMemberCount=" + mTotalMemberCount +
                ", mNotificationMessage='" + mNotificationMessage + '\'' +
                ", mPermissions='" + mPermissions + '\'' +
                ", mExpiresIn=" + mExpiresIn +
                ", mExpirationDate=" + mExpirationDate +
                ", mLastModifiedDate=" + mLastModifiedDate +
                ", mInboundLastModifiedDate=" + mInboundLastModifiedDate +
                ", mVisibility='" + mVisibility + '\'' +
                ", mPublicInviteKey='" + mPublicInviteKey + '\'' +
                ", mResourceSummaryGroups=" + mResourceSummaryGroups +
                ", mDisplayedCreationDate='" + displayedCreationDate + '\'' +
                ", mViewedSinceShareLastModified=" + mViewedSinceShareLastModified +
                '}';
    }
}
