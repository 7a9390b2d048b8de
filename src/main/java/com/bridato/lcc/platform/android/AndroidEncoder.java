package com.bridato.lcc.platform.android;

import android.util.Base64;

import com.bridato.lcc.platform.Encoder;

/**
 * Base64 (no line wraps) through android.util.Base64.
 */
class AndroidEncoder implements Encoder {

	@Override
	public final String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	@Override
	public final byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
