package com.minonia.mct.sdk.controls;

/**
 * Receives the decoded text, or null after the first call threw.
 */
public interface QRSurfaceView$Callback { public void onCodeScanned(String code);}
