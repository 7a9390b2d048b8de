/*
 * Adds cipher block chaining over the block cipher inherited from BlowfishECB and wraps it in a
 * text format. encryptString picks a fresh random 64-bit initial value, prefixes the plaintext
 * with a fixed marker, pads it with spaces to whole 8-byte blocks, chains the blocks through
 * encryptBlocks, and emits the initial value as 16 hex chars followed by the ciphertext hex.
 * decryptString reverses this and returns null for any result lacking the marker, which is how a
 * wrong key shows up. The chain lives in the field chainValue, so one instance must not run two
 * operations at once.
 */
package com.vallevel.tools.encryption;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * BlowfishCBC : Class to manage encrypting/decrypting data
 * with blowfish algorithm (Cipher Block Chaining)
 * */
public class BlowfishCBC extends BlowfishECB{
	
	private static final boolean debugLogging = CoreConfig.DEBUG && false;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Holds the previous ciphertext block between blocks; both string methods overwrite it before
	 * use.
	 */
	long chainValue = RANDOM.nextLong();
	
	public BlowfishCBC (byte [] key){
		super(key);
	}	
	
	/**
	 * Expects a length that is a multiple of 8, which encryptString ensures; each block is XORed
	 * with the previous ciphertext block, or with the initial value, before enciphering, and the
	 * result becomes the next chain value.
	 */
	@Override
	public final void encryptBlocks (byte[] buf) {
		if (debugLogging)
			Log.v(CoreConfig.logTag, "BlowfishCBC - encrypt");
		int i = 0; 
		long L = 0;
		int datasize = buf.length;

		for(i = 0; i < datasize; i += 8){
			L = BinConverter.bytesToLong (buf,i);			
			long a = chainValue ^ L;
			// encipher it
			chainValue = super.encryptBlock(a);
			//put back in the buffer
			BinConverter.longToBytes (chainValue, buf, i); 
		}
	}
	
	public final String encryptString(String data) {
		String encrypted = null; 		
		chainValue = RANDOM.nextLong();
		// Saved because chainValue changes block by block, while the initial value must be written
		// at the front of the output.
		long old_chain = chainValue;
		if (!TextUtils.isEmpty(data)){			
			try {
				byte[] buf = ("Samplecorp-" + data).getBytes("UTF-8");
				int padding = 0;
				// Example: data abc plus the 11-byte marker makes 14 bytes, 2 spaces pad it to 16
				// bytes in two blocks, and the output is 16 + 32 = 48 hex chars.
				int mod = buf.length % 8;
				if( mod != 0){
					padding = 8 - mod;
					byte[] newBuf = new byte[padding + buf.length];
					Arrays.fill(newBuf, (byte)' ');
					System.arraycopy(buf, 0, newBuf, 0, buf.length);
					buf = newBuf;
				}

				encryptBlocks(buf);				
				encrypted = BinConverter.bytesToHex(buf);
			} catch (UnsupportedEncodingException e) {
				Log.e(CoreConfig.logTag, "BlowfishCBC - encryptString : An error occurs while getting bytes as UFT-8", e);
			}

			byte[] longBuf = new byte[8];
			BinConverter.longToBytes(old_chain, longBuf, 0);
			encrypted = BinConverter.bytesToHex(longBuf) + encrypted;			

		} else if (debugLogging)
			Log.i(CoreConfig.logTag, "BlowfishCBC - encryptString : invalid parameter");

		return encrypted;
	}
	
	public final String decryptString(String data) {
		String decrypted = null;
		// Needs at least 16 chars for the hex initial value.
		if (!TextUtils.isEmpty(data) && data.length() >= 16) {
			String longString = data.substring(0, 16);
			byte[] longBuf = new byte[8];
			BinConverter.hexToBytes(longString, longBuf, 0, 0, 8);
			chainValue = BinConverter.bytesToLong(longBuf, 0);

			data = data.substring(16);
			try {
				byte[] buf = new byte[data.length() / 2];
				BinConverter.hexToBytes(data, buf, 0, 0, data.length() / 2);

				if (debugLogging)
					Log.v(CoreConfig.logTag, "BlowfishCBC - decrypt");
				int i = 0; 
				long L = 0;
				int datasize = buf.length;				
				long IV = 0;

				for(i = 0; i < datasize; i += 8){
					//read the long value from the position
					L = BinConverter.bytesToLong(buf, i);
					//decrypt it
					long b =  super.decryptBlock (L);
					//get the cipher value for xoring and remember the plain value
					IV = chainValue;					
					// L still holds the ciphertext at this point and must be saved as the next
					// chain value before it is reused for the plaintext.
					chainValue = L;
					//xor with last string				
					L= IV ^ b;
					//put back in the buffer
					BinConverter.longToBytes (L, buf, i);
				}

				// trim removes the space padding, and with it any leading or trailing whitespace
				// the original data had.
				decrypted = (new String(buf, "UTF-8")).trim();
				if (!decrypted.startsWith("Samplecorp-")) {
					decrypted = null;
					Log.e(CoreConfig.logTag, "BlowfishCBC - decryptString : String doesn't contains the prefix, blowfish key are not synced between server and client.");
				} else {
					// replaceFirst takes a regular expression; the marker has no special
					// characters, so the leading literal marker is removed.
					decrypted = decrypted.replaceFirst("Samplecorp-", "");
				}

			} catch (UnsupportedEncodingException e){
				Log.e(CoreConfig.logTag, "BlowfishCBC - decryptString : An error occurs while getting bytes as UFT-8", e);
			}
		} else if (debugLogging)
			Log.i(CoreConfig.logTag, "BlowfishCBC - decryptString : invalid parameter");

		return decrypted;
	}
}
