/*
 * Groups two empty Result subtypes, one for extraction and one for insertion.
 */
package com.minonia.mct.sdk.contacts.aggregated;

public class AggregatedContacts {

	public static class ExtractionResult extends Result {
		
	}
	
	public static class InsertionResult extends Result {
		
	}
}
