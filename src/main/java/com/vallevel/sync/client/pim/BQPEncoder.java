/*
 * Decodes quoted-printable bytes in the range [from, to) into a new array, or returns null when
 * buffer is null or to is not past from.
 */
package com.vallevel.sync.client.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayOutputStream;

public class BQPEncoder {
	
	private static boolean debugEnabled = BPimConnector.LOCAL_DEBUG ? true : false;
	
	public final byte[] decode(byte buffer[], int from, int to) {
		byte decoded[] = null;
		if(buffer != null && to > from) {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for(int i = from; i<to; ++i) {
				// "=XY" becomes one byte (hex 4 and 1 give 65), and "=\r\n" yields nothing. The
				// index always skips two bytes after '=', even when fewer remain.
				if(buffer[i] == '=') {
					if(i + 2 < to) {
						// soft line break "=\r\n" produces nothing
						if(buffer[i + 1] != '\r') {
							baos.write((byte)((hexValue(buffer[i + 1]) << 4) + hexValue(buffer[i + 2])));
						}
					}
					else {
						// Error => exception ?
						if(debugEnabled) {
							Log.d(CoreConfig.logTag, "SYNC - Error in QP format!!! => Throws exception TODO");
						}
					}
					i+=2;
				}
				else {
					baos.write(buffer[i]);
				}
			}
	    decoded = baos.toByteArray();
		}
		return decoded;
	}
	
  /**
   * Any non-hex character counts as 0.
   */
  private static byte hexValue(byte value) {
  	byte result = 0;
  	if(value >= '0' && value <= '9') {
  		result = (byte) (value - '0');
  	}
  	else if(value >= 'a' && value <= 'f') {
  		result = (byte) (value - 'a' + 10);
  	}
  	else if(value >= 'A' && value <= 'F') {
  		result = (byte) (value - 'A' + 10);
  	}
  	return result;
  }

}
