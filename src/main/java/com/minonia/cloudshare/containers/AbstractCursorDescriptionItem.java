package com.minonia.cloudshare.containers;

import com.minonia.cloudshare.visitors.ShareVisitor;
import com.minonia.containers.AbstractDescriptionItem;

import java.util.Date;

/**
 * A share item shown from a cursor, visited with its view holder type T.
 */
public abstract class AbstractCursorDescriptionItem<T> extends AbstractDescriptionItem {

    private static final long serialVersionUID = 1L;

    protected String mContentToken;

    public String getContentToken() {
        return mContentToken;
    }

    public void setContentToken(String contentToken) {
        mContentToken = contentToken;
    }

    public abstract Date getLastModifiedDate();

    public abstract void acceptVisitor(ShareVisitor visitor, T holder);
}
