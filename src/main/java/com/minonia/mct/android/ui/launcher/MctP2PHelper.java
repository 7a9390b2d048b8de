package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;

import com.minonia.mct.sdk.pairing.qr.QRCode;

/**
 * Helper for pairing by QR code. It waits for the service connection, then starts pairing on a
 * background thread.
 */
public class MctP2PHelper
  extends HeadlessMCTHelperRoot
{
  protected static String logTag = MctP2PHelper.class.getSimpleName();

  /** The scanned QR code, its extra field and the peer's device name. */
  private String qrCodeText;
  private String qrExtra;
  private String peerDeviceName;
  
  public MctP2PHelper(LauncherIntentService service, Context context, Application application, String launchSource, String launchMode, String connectionType, String qrCodeText, String transferMode)
  {
    super(service, context, application, launchSource, launchMode, connectionType, transferMode);
    if (serviceInterface == null) {
      try
      {
        // Gives the service binding time to begin, then polls until the connecting flag clears.
        // There is no timeout.
        Thread.sleep(250L, 0);
        while (connecting) {
          Thread.sleep(50L, 0);
        }
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    this.qrCodeText = qrCodeText;
    QRCode qrCode = new QRCode(qrCodeText);
    setQrExtra(qrCode.getExtra());
    setPeerDeviceName(qrCode.getDeviceName());
    try
    {
      // Pairing runs off the constructor thread, because startP2PPairing may block.
      new Thread(new MctP2PHelper$1(this, connectionType, transferMode)).start();
    }
    catch (Exception e) {}
  }

  final void setQrExtra(String extra)
  {
    this.qrExtra = extra;
  }

  final void setPeerDeviceName(String deviceName)
  {
    this.peerDeviceName = deviceName;
  }

  /** Pairs with the peer of the scanned code; the category selection stays as launched. */
  final void startP2PPairing(String connectionType, String transferMode)
  {
    pairP2p(transferMode, qrCodeText, null, null);
  }
}
