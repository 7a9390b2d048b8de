package com.minonia.syncdrive.android.nab.vox;

import com.minonia.syncdrive.android.nab.api.INabActivityPeriod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contact activity of one period; serializable because NabRemoteAccess stores the periods in a file.
 */
public class NabActivityPeriodImpl implements INabActivityPeriod, Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<String> contacts;
    private final int activityType;

    public NabActivityPeriodImpl(ArrayList<String> contacts, int activityType) {
        this.contacts = contacts;
        this.activityType = activityType;
    }

    @Override
    public List<String> getContacts() {
        return contacts;
    }

    @Override
    public int getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "NabActivityPeriod[type=" + activityType + ", contacts=" + contacts + "]";
    }
}
