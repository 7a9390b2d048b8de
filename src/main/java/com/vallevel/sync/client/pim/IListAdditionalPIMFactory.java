/*
 * Factory interface whose single method builds a new ListIAdditionalPIM.
 */
package com.vallevel.sync.client.pim;

public interface IListAdditionalPIMFactory 
{
	ListIAdditionalPIM create();
}
