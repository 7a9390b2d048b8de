/*
 * Chooses one storage detector per query and lets it fill a HandsetStorageDetails. All detectors
 * are built once in the constructor and shared across calls. The HTC detector is given the
 * official detector, and the Samsung, Motorola and Sony detectors are given the generic one. For
 * read-write queries on read-only secondary storage, the official detector is used. Otherwise the
 * first available of HTC, Samsung, Motorola and Sony is used, falling back to the generic
 * detector.
 */
package com.minonia.storage;

import android.content.Context;
import android.os.Build;

import com.motorola.android.storage.MotoEnvironment;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.oems.HandsetStorageHtc;
import com.minonia.storage.oems.HandsetStorageMotorola;
import com.minonia.storage.oems.HandsetStorageOfficial;
import com.minonia.storage.oems.HandsetStorageOther;
import com.minonia.storage.oems.HandsetStorageSamsung;
import com.minonia.storage.oems.HandsetStorageSony;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

public class HandsetStorageHandler {

  private final Log log;
  private final HandsetStorageOfficial officialStorage;
  private final HandsetStorageOther otherStorage;
  private final HandsetStorageHtc htcStorage;
  private final HandsetStorageSamsung samsungStorage;
  private final HandsetStorageMotorola motorolaStorage;
  private final HandsetStorageSony sonyStorage;
  /**
   * True only when the caller asked for it and the device runs Android 4.4 (KITKAT) or later. On
   * older releases the flag is always false, so the official detector is never chosen there.
   */
  private final boolean secondaryExternalStorageReadOnly;

  public HandsetStorageHandler(final Log log, final Context context,
      boolean isSecondaryItemReadOnly,
      FileFactory fileFactory,
      Environment environment) {
    this.log = log;
    officialStorage = new HandsetStorageOfficial(log, context, environment);
    otherStorage = new HandsetStorageOther(log, context, environment);
    htcStorage = new HandsetStorageHtc(log, context, environment, fileFactory, officialStorage);
    samsungStorage =
        new HandsetStorageSamsung(log, context, environment, fileFactory, otherStorage);
    // createMotoEnvironment may return null, and the Motorola detector receives that value as it
    // is.
    motorolaStorage =
        new HandsetStorageMotorola(log, context, environment, createMotoEnvironment(), otherStorage);
    sonyStorage = new HandsetStorageSony(log, context, environment, fileFactory, otherStorage);
    secondaryExternalStorageReadOnly =
        isSecondaryItemReadOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  // Loaded by reflection; returns null on handsets without the Motorola storage API
  private static MotoEnvironment createMotoEnvironment() {
    // Catching Throwable rather than Exception also absorbs linkage errors such as
    // NoClassDefFoundError, so any failure to load or instantiate the class ends in null.
    MotoEnvironment environment = null;
    try {
      Class<? extends MotoEnvironment> sMotoEnvironmentClass;
      sMotoEnvironmentClass = (Class<? extends MotoEnvironment>) Class
          .forName("com.motorola.android.storage.MotoEnvironment");
      environment = sMotoEnvironmentClass.newInstance();
    } catch (Throwable e) {
    }
    return environment;
  }

  public final void getHandsetStorageDetails(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason,
      final HandsetStorageDetails handsetStorageDetails) {
    log.trace("HandsetStorageHandler",
        "getHandsetStorageDetails(%s, %s), isSecondaryExternalStorageReadOnly==%b",
        accountId, handsetStorageDetectionReason, secondaryExternalStorageReadOnly);
    // Preset before delegating, so a detector that leaves the type alone reports OTHER, even when
    // the caller reuses the same details object.
    handsetStorageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.OTHER);
    if (handsetStorageDetectionReason == HandsetStorageDetectionReason.READ_WRITE_ACCESS
        && secondaryExternalStorageReadOnly) {
      officialStorage.getHandsetStorageDetails(handsetStorageDetails);
    } else if (htcStorage.isAvailable()) {
      htcStorage.getHandsetStorageDetails(handsetStorageDetails);
    } else if (samsungStorage.isAvailable()) {
      samsungStorage.getHandsetStorageDetails(handsetStorageDetails);
    } else if (motorolaStorage.isAvailable()) {
      motorolaStorage.getHandsetStorageDetails(handsetStorageDetails);
    } else if (sonyStorage.isAvailable()) {
      sonyStorage.getHandsetStorageDetails(handsetStorageDetails);
    } else {
      otherStorage.getHandsetStorageDetails(handsetStorageDetails);
    }
    log.trace("HandsetStorageHandler", "getHandsetStorageDetails returns: %s", handsetStorageDetails);
  }
}
