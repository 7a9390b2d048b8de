package com.vallevel.tools.encryption;

import com.vallevel.app.CoreConfig;

public class CryptoKeyFactory {
	static private boolean logEnabled = CoreConfig.DEBUG && false;
	static private CryptoKeyFactory$ICryptoKey cryptoKey = null;

}
