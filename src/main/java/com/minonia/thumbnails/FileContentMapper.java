/*
 * Maps a string to its MD5 digest as lowercase hex and keeps up to 100 results in a memo. If MD5
 * is unavailable, the string's hashCode in decimal is used instead.
 */
package com.minonia.thumbnails;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

public class FileContentMapper {
	protected MessageDigest digest;
	private StringBuilder hexBuilder = new StringBuilder();
	/**
	 * accessOrder false keeps insertion order. Once the map holds more than 100 entries, the
	 * oldest inserted entry is evicted even if it was just read.
	 */
	private LinkedHashMap<String, String> digestCache = new LinkedHashMap<String, String>(16, 0.75f, false) {
	    @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, String> eldest) {
	        
	        return digestCache.size() > 100;
	    }
	};
	
	public FileContentMapper() {
		super();
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized because the digest, hexBuilder and cache are shared. The bytes come from
	 * getBytes, so they use the platform default charset.
	 */
	public final synchronized String hash(final String content) {
		String digestStr = digestCache.get(content);
		if (digestStr == null) {
			if (digest != null) {
				digest.reset();
				digest.update(content.getBytes());
				final byte[] hash = digest.digest();

				hexBuilder.setLength(0);
				for (final byte by : hash) {
					// Masking with 0xFF maps a negative byte into 0-255, and single-digit results
					// get a leading zero. Byte -1 becomes ff and byte 10 becomes a, padded to 0a,
					// so the 16-byte MD5 always yields 32 characters.
					final String hex = Integer.toHexString(0xFF & by);
					if (hex.length() == 1) {
						hexBuilder.append('0');
					}
					hexBuilder.append(hex);
				}
				digestStr = hexBuilder.toString();
				hexBuilder.setLength(0);
				storeMapping(content, digestStr);
			} else {
				// Used when MD5 was not found; hashCode gives a decimal string, which may be
				// negative.
				digestStr = String.valueOf(content.hashCode());
				storeMapping(content, digestStr);
			}
		}
		return digestStr;
		
	}
	private String storeMapping(String path, String digest) {
        return digestCache.put(path, digest);
	}
}
