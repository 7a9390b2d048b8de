/*
 * Declares the empty ICryptoKey marker interface that key classes implement.
 */
package com.vallevel.tools.encryption;

import com.vallevel.app.CoreConfig;

public class CryptoKeyFactory {
	static private boolean logEnabled = CoreConfig.DEBUG && false;
	static private ICryptoKey cryptoKey = null;

	public interface ICryptoKey {
	
	}
}
