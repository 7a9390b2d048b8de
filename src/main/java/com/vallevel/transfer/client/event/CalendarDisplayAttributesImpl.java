/*
 * Calendar display attributes that add nothing to the inherited container display attributes type.
 */
package com.vallevel.transfer.client.event;

import com.vallevel.transfer.ICalendarDisplayAttributes;
import com.vallevel.transfer.impl.PIMContainerDisplayAttributes;

public class CalendarDisplayAttributesImpl extends PIMContainerDisplayAttributes implements ICalendarDisplayAttributes {

}
