package com.vallevel.transfer;

/**
 * Display attributes of a calendar; a marker like the container attributes.
 */
public interface ICalendarDisplayAttributes extends IPIMContainerDisplayAttributes
{
}
