/*
 * Tokenizer subclass whose only constructor passes null text and a null delimiter.
 */
package com.vallevel.sync.client.pim;

public class BVObjectTokenizer extends BStringTokenizer
{
	private static boolean debugEnabled = BPimConnector.LOCAL_DEBUG ? true : false;

	protected BVObjectTokenizer() {
		super(null, null, false);
	}
}
