/*
 * Static entry points that build a fresh cipher from the key's bytes, in the default charset, on
 * every call.
 */
package com.vallevel.tools.encryption;

public class BlowFishTool {
	
    public static String encrypt(String data, String key) {    	
            return new BlowfishCBC (key.getBytes()).encryptString(data);		
    }
    
    public static String decrypt(String data, String key) {    	
            return new BlowfishCBC (key.getBytes()).decryptString(data);		
    }
}
