package com.vallevel.tools.encryption;

public interface CryptoKeyFactory$ICryptoKey {
	
}
