/*
 * Calendar container with no members beyond the inherited account fields.
 */
package com.vallevel.transfer.client.event;

import com.vallevel.transfer.ICalendar;
import com.vallevel.transfer.impl.BPIMContainerImpl;

public class CalendarImpl extends BPIMContainerImpl implements ICalendar {

}
