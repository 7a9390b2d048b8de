/*
 * Pairs through whichever channel the launch asked for. The constructor waits for the service
 * connection and sets the storage folder. It then either resumes a restore and signals the upload,
 * or announces its role and pairs over cloud, a pairing code, or a USB device. Any exception
 * during these steps, including an interrupt while waiting, sends event 8. pairCloud prepares a
 * cloud transfer, marks target mode when asked, applies the category filter and records the
 * transfer type.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class PairingHelper
  extends HeadlessMCTHelperRoot
{
  protected static String logTag = PairingHelper.class.getSimpleName();
  
  public PairingHelper(LauncherIntentService service, Context context, Application application, String launchSource, String launchMode, String connectionType, String pairingCode, String transferMode, String categoryMode, String categories, String storageDirPath, UsbDevice usbDevice)
  {
    super(service, context, application, launchSource, launchMode, connectionType, transferMode);
    try
    {
      // Polls the connecting flag every 100 ms; an interrupt here ends in the event 8 path below.
      while (connecting) {
        Thread.sleep(100L);
      }
      setStorageDirPath(storageDirPath);
      if (transferMode.contentEquals("resume_restore"))
      {
        // dcUploadPending stays true through resumeRestore and stopLauncherService and is cleared
        // just before event 1 is broadcast. A resumed restore returns here without pairing.
        dcUploadPending = true;
        logger.debug(logTag, "Calling resumeRestore");
        serviceInterface.resumeRestore();
        logger.debug(logTag, "Calling sendBARTDoneBroadcast");
        stopLauncherService();
        logger.debug(logTag, "sending DC_EVENT_UPLOAD_DC_RECORDS");
        dcUploadPending = false;
        Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
        intent.putExtra("LAUNCHER_DC_EVENT_ID", 1);
        MCTBroadcastManager.getInstance(this.context);
        MCTBroadcastManager.sendBroadcast(intent);
        return;
      }
      new Intent("com.minonia.mct.android.ui.mct_ready_to_pair");
      // Event 4 marks the source role and event 3 the target role; any other label sends neither.
      if (extraLabel.contentEquals("source")) {
        MctUpdateBroadcast.sendEvent(this.context, 4);
      } else if (extraLabel.contentEquals("target")) {
        MctUpdateBroadcast.sendEvent(this.context, 3);
      }
      // Cloud takes precedence, then a non-empty pairing code, then a USB device; if none applies,
      // nothing is paired.
      if (connectionType.contentEquals("cloud")) {
        pairCloud(transferMode, categoryMode, categories);
      } else if ((pairingCode != null) && (pairingCode.length() > 0)) {
        pairP2p(transferMode, pairingCode, categoryMode, categories);
      } else if (usbDevice != null) {
        pairOtg(transferMode, usbDevice, categoryMode, categories);
      }
      return;
    }
    catch (InterruptedException e)
    {
      MctUpdateBroadcast.sendEventWithDetail(this.context, 8, null);
      logger.error(logTag, "InterruptedException in PairingHelper");
      return;
    }
    catch (Exception e)
    {
      MctUpdateBroadcast.sendEventWithDetail(this.context, 8, null);
      logger.error(logTag, "Exception in PairingHelper");
    }
  }
  
  private void pairCloud(String transferMode, String categoryMode, String categories)
  {
    try
    {
      // An interrupt during this wait is logged, and the cloud setup continues anyway.
      while (connecting) {
        Thread.sleep(100L);
      }
    }
    catch (Exception e)
    {
      logger.debug(logTag, "ERROR in QRCode recognition: %s", e, new Object[0]);
    }
    logger.debug(logTag, "pairCloud:" + " Transfer Mode: " + transferMode + " Category Mode: " + categoryMode);
    prepareTransfer("cloud", null, 0, null, null);
    // This test passes only when transferMode is "target"; any other value leaves targetMode as it
    // was.
    if ((!transferMode.contentEquals("source")) && (transferMode.contentEquals("target"))) {
      targetMode = true;
    }
    applyCategoryFilter(categoryMode, categories);
    setTransferType("cloud");
  }
}
