/*
 * Empty marker interface with no members; DataCollectionWrapperImpl implements it.
 */
package com.bridato.syncdrive.android.model.dc;

public interface DataCollectionWrapper
{
}
