package com.minonia.containers;

import java.io.Serializable;
import java.util.Date;

/**
 * What every described item has: a title and a creation date.
 */
public abstract class AbstractDescriptionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String mTitle;
    protected Date mCreationDate;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        mCreationDate = creationDate;
    }
}
