/*
 * Empty interface that adds no members to IPIMContainer; it only marks a type.
 */
package com.vallevel.transfer;

public interface ICalendarAccount extends IPIMContainer
{
}
