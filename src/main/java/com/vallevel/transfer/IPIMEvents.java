/*
 * Extends IPIMItems without adding members, so it carries the same contract.
 */
package com.vallevel.transfer;

public interface IPIMEvents extends IPIMItems
{
}
