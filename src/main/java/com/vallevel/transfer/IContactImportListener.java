/*
 * Empty interface that extends IPIMItemImportListener without adding any methods.
 */
package com.vallevel.transfer;

public interface IContactImportListener extends IPIMItemImportListener
{
}
