package com.vallevel.api.remotecontacts.impl;

import com.vallevel.api.remoteaccess.IContactActivity;

import java.util.ArrayList;

/**
 * One period of contact activity as the remote-access API hands it out: when, which range of
 * activity and the contact icons.
 */
public class ContactActivityImpl implements IContactActivity
{
    private final long date;
    private final int contentRange;
    private final ArrayList<String> iconUris;

    public ContactActivityImpl(long date, int contentRange, ArrayList<String> iconUris)
    {
        this.date = date;
        this.contentRange = contentRange;
        this.iconUris = (iconUris != null) ? new ArrayList<String>(iconUris) : new ArrayList<String>();
    }

    @Override
    public long getActivityTime()
    {
        return date;
    }

    @Override
    public ArrayList<String> getContacts()
    {
        return iconUris;
    }

    @Override
    public int getActivityType()
    {
        return contentRange;
    }
}
