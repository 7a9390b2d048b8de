package com.vallevel.api.remoteaccess;

import java.util.ArrayList;

/**
 * The interface used for an api instance for monitoring Contact's activity.
 * 
 * 
 */
public interface IContactActivity
{
    /** Return the Activity Time of the activity.
     * @return ActivityTime.
     */
    public long getActivityTime();
    /** Return the list of contactId of the activity.
     * @return List of Id.
     */
    public ArrayList<String> getContacts();
    /** Return the activity type.
     * @return Activity Type.
     */
    public int getActivityType();
}
