/*
 * Converts between 64-bit values and big-endian byte runs, splits and joins the 32-bit halves of a
 * long, and turns bytes into lowercase hex and back. BlowfishCBC relies on bytesToLong and
 * longToBytes for its 8-byte blocks and on the hex helpers for its text form, so the output of
 * bytesToHex must stay readable by hexToBytes.
 */
package com.vallevel.tools.encryption;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * BinConverter : 	Static methods to manage binary/hexadecimal data converting
 * */
public class BinConverter{
	
	//Convert a byte array at "offset" to a 8 byte (long) value  
	static long bytesToLong(byte[] data, int offset){
		// Gives -1 when fewer than 8 bytes follow offset, the same value a block of eight 0xFF
		// bytes yields. The first byte needs no mask because its sign-extended bits shift out past
		// bit 63; the rest are masked. Bytes 00 00 00 00 00 00 01 02 give 258.
		long ret = -1;
		if (data.length >= offset+8) {
			ret = ((long)data[offset] << 56) |
					((data[offset+1] & 0xffL) << 48) |
					((data[offset+2] & 0xffL) << 40) |
					((data[offset+3] & 0xffL) << 32) |
					((data[offset+4] & 0xffL) << 24) |
					((data[offset+5] & 0xffL) << 16) |
					((data[offset+6] & 0xffL) << 8) |
					((data[offset+7] & 0xffL));
		} else
			Log.e(CoreConfig.logTag, "BinConverter - byteArrayToLong : invalid parameter");
		
		return ret;
	}
	
	//Convert an 8 byte value (long) to a buffer at "offset"
	static void longToBytes (long value, byte[] buffer, int offset) {
		// Writes the most significant byte first, mirroring bytesToLong; when the buffer is too
		// short nothing is written and only an error is logged.
		if (buffer.length >= offset+8) {
			buffer[offset] = (byte) (value >>> 56);
			buffer[offset+1] = (byte) ((value >>> 48) & 0xFFL);
			buffer[offset+2] = (byte) ((value >>> 40) & 0xFFL);
			buffer[offset+3] = (byte) ((value >>> 32) & 0xFFL);
			buffer[offset+4] = (byte) ((value >>> 24) & 0xFFL);
			buffer[offset+5] = (byte) ((value >>> 16) & 0xFFL);
			buffer[offset+6] = (byte) ((value >>> 8) & 0xFFL);
			buffer[offset+7] = (byte) (value);
		} else
			Log.e(CoreConfig.logTag, "BinConverter - byteArrayToLong : invalid parameter");
	}
	
	/** concat 2 ints to a long */
	static long makeLong (int low, int high)
	{
		// The low int is masked so its sign cannot fill the upper half: makeLong(-1, 1) gives
		// 0x00000001FFFFFFFF, not -1.
		return ((long)high << 32) | (low & 0xffffffffL);
	}
	
	/**
	 * @return Return the low handed 4 bytes of a long as an int.
	 */
	static int lowInt (long longvalue)
	{
		return (int) longvalue;
	}
	
	/**
	 * @return Return the high handed 4 bytes of a long as an int.
	 */
	static int highInt (long longvalue)
	{
		// The unsigned shift followed by narrowing keeps exactly bits 32 to 63.
		return (int) (longvalue >>> 32);
	}

	/** Hex digits */
	static char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Convert byte array to a hex encoded string.
	 * @param bytes an array of bytes to convert to hex string.
	 * @return a string of hex encoded characters, two for each byte of the passed array
	 */
	public static String bytesToHex (byte[] bytes)
	{
		StringBuffer buf = new StringBuffer(bytes.length);
		// Sets the length to two chars per byte up front so that setCharAt can fill each slot.
		buf.setLength(bytes.length << 1);
		int offset = 0;
		int length = bytes.length;
		int outOffset = 0;

		for (int i = 0; i < length; i++)
		{
			int b = bytes[i + offset];
			// The & 0xf removes sign extension from negative bytes: byte 0xA5 (int -91) yields a,
			// then 5.
			buf.setCharAt(outOffset++, hexChars[(b >> 4) & 0xf]);
			buf.setCharAt(outOffset++, hexChars[b & 0xf]);
		}
		return buf.toString();
	}

	/**
	 * Convert hex encoded string to a byte array.
	 * @param buf the string of hex encoded characters to be converted into bytes.
	 * @param bytes an array of bytes to receive the converted hex characters.
	 * @param strOffset the starting offset in hex 'string'.
	 * @param byteOffset the offset of where the data will be stored in 'bytes'.
	 * @param count the maximum number of bytes to convert.
	 * @return the number of bytes successfully converted.
	 */
	static int hexToBytes(String buf, byte[] bytes, int strOffset, int byteOffset, int count)
	{
		// Converts no more whole pairs than the string holds, count allows and the array length
		// allows.
		int end = Math.min((buf.length() >> 1), count);

		end = Math.min(end, bytes.length);

		int outOffset = byteOffset;
		int bytes_written = 0;

		for (int i = 0; i < end; i++)                
		{
			byte newValue = 0;
			boolean valid = true;
			for (int j = 0; j < 2; j++)
			{
				newValue <<= 4;
				char c = buf.charAt(strOffset++);
				// Only lowercase hex digits are accepted.
				if (c >= 'a' && c <= 'f')
					newValue |= c - 'a' + 10;
				else if (c >= '0' && c <= '9')
					newValue |= c - '0';
				else
					valid = false;
			}

			// A pair holding any other character is dropped: nothing is written and outOffset
			// stays put, but strOffset has already moved past it, so 0g41 yields the single byte
			// 0x41.
			if (valid) {
				bytes[outOffset++] = newValue;
				++bytes_written;
			}
		}

		return bytes_written;
	}
}
