/*
 * Empty interface declaring no methods, so any class may implement it.
 */
package com.vallevel.transfer;

public interface IPIMNotTransferredItem
{
}
