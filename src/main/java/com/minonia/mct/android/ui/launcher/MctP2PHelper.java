/*
 * Pairs with a peer described by a scanned QR code. The constructor waits for the service
 * connection opened by the superclass, then parses the QR text to keep its extra field and the
 * peer's device name. Pairing then runs on a new thread, which calls pairP2p with the raw QR text
 * and null category arguments.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;

import com.minonia.mct.sdk.pairing.qr.QRCode;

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
    // When there is no service interface yet, the constructor sleeps 250 ms and then polls the
    // connecting flag every 50 ms. An interrupt ends the wait early and construction carries on
    // regardless.
    if (serviceInterface == null) {
      try
      {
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
      // Pairing runs off the constructor's thread; a failure to start that thread is swallowed,
      // and the helper is then left without pairing.
      new Thread(new StartP2PPairingRunnable(this, connectionType, transferMode)).start();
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
    // connectionType is accepted but not passed on; only transferMode and the QR text reach
    // pairP2p.
    pairP2p(transferMode, qrCodeText, null, null);
  }

  static class StartP2PPairingRunnable
    implements Runnable
  {
    final MctP2PHelper helper;
    final String connectionType;
    final String transferMode;

    StartP2PPairingRunnable(MctP2PHelper helper, String connectionType, String transferMode)
    {
      this.helper = helper;
      this.connectionType = connectionType;
      this.transferMode = transferMode;
    }

    @Override
    public void run()
    {
      helper.startP2PPairing(connectionType, transferMode);
    }
  }
}
