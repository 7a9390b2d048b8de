package com.vallevel.transfer;

/**
 * A calendar of a calendar account; a marker like the account type.
 */
public interface ICalendar extends IPIMContainer
{
}
