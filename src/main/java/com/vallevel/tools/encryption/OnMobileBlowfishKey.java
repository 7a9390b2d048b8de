/*
 * Empty key type that implements CryptoKeyFactory.ICryptoKey and adds no members.
 */
package com.vallevel.tools.encryption;

public class OnMobileBlowfishKey implements CryptoKeyFactory.ICryptoKey{
	
}
