package com.minonia.syncdrive.android.nab.api;

import java.util.List;

/**
 * Contact activity seen on the server in one period (today, seven days, thirty days).
 */
public interface INabActivityPeriod {
    List<String> getContacts();

    int getActivityType();
}
