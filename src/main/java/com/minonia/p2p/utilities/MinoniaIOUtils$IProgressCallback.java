package com.minonia.p2p.utilities;

/**
 * Has no methods; it is only passed through to copyWithProgress.
 */
public interface MinoniaIOUtils$IProgressCallback {
		
	}
