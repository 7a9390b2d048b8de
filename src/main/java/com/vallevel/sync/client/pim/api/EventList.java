package com.vallevel.sync.client.pim.api;

/**
 * <p>
 * The <code>EventList</code> interface is the representation of a list from the
 * calendar functionality of a PIM application. It provides methods to enumerate
 * the items stored in the list and manipulate
 * <code>Event</code>s
 */
public interface EventList
    extends PIMList
{
    /**
     * Value used to select events by when they start.
     */
    public static final int STARTING = 0;
    
    /**
     * Value used to select events by when they end.
     */
    public static final int ENDING = 1;
    
    /**
     * Value used to select events by when they occur.
     */
    public static final int OCCURRING = 2;

    /**
     * Used to create an empty item attached to this PIM list.
     * The item returned by this method is a blank Event.
     *
     * @return blank Event object attached to this EventList
     */
    Event createEvent();

    /**
     * Returns an array of integer field ids
     * describing the fields that may be set in the
     * repeat rule.
     *
     * @param list the list type
     * @return int[] of repeat rule fields
     */
    int[] getSupportedRepeatRuleFields(int list);

    /**
     * <p>Imports an event into the PIM list. The event
     * returned by the method will represent the event
     * in the data store (will have populated fields). If the event was
     * imported from another EventList, the EventList affiliation of the imported
     * event will be changed to its new EventList.

     * <p>This method has the same
     * effect as creating a new Event associated with the PIM list
     * and then copying the individual data fields from the original
     * event.

     * @param event - the imported event
     * @return the Event as it exists in the PIM list
     */
    Event importEvent(Event event);

    /**
     * Deletes the event
     *
     * @param event the event to be deleted
     * @exception PIMException if the event could not be removed
     */
    void removeEvent(Event event)
        throws PIMException;
}
