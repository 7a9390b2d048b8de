/*
 * Answers single storage questions for an account and detection reason. Each method runs a full
 * handler detection into a fresh HandsetStorageDetails and returns one field of it. Nothing is
 * cached, so every call repeats the detection, and values read by separate calls come from
 * separate runs. State getters log the raw value and turn null into an empty string, while path
 * getters turn a null directory into a null path.
 */
package com.minonia.storage;

import com.minonia.util.Log;

import java.io.File;

public class Storage {

  private final HandsetStorageHandler handler;
  private final Log log;

  public Storage(final Log log, final HandsetStorageHandler handler) {
    this.handler = handler;
    this.log = log;
  }

  public final boolean isPhoneStorageSupported(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    // A new details object per call keeps results from carrying over between calls and lets unset
    // fields keep their defaults, such as false here.
    final HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
    handler.getHandsetStorageDetails(accountId, handsetStorageDetectionReason, handsetStorageDetails);
    return handsetStorageDetails.getSupportsPhoneStorage();
  }

  public final String getPhoneStorageState(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    final HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
    handler.getHandsetStorageDetails(accountId, handsetStorageDetectionReason, handsetStorageDetails);
    String r = handsetStorageDetails.getPhoneStorageState();
    // The value is logged before the null check, so the log can show null while the caller
    // receives an empty string.
    log.d("Storage", "getPhoneStorageState = %s", r);
    if (r == null) {
      r = "";
    }
    return r;
  }

  public final String getExternalStorageState(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    final HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
    handler.getHandsetStorageDetails(accountId, handsetStorageDetectionReason, handsetStorageDetails);
    String r = handsetStorageDetails.getExternalStorageState();
    log.d("Storage", "getExternalStorageState = %s", r);
    if (r == null) {
      r = "";
    }
    return r;
  }

  public final File getPhoneStorageDirectory(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    final HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
    handler.getHandsetStorageDetails(accountId, handsetStorageDetectionReason, handsetStorageDetails);
    return handsetStorageDetails.getPhoneStorageDirectory();
  }

  public final String getPhoneStorageDirectoryPath(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    // Reuses getPhoneStorageDirectory, so only one detection runs. A null directory, the default
    // when the detector sets none, gives a null path instead of a NullPointerException.
    final File f = getPhoneStorageDirectory(accountId, handsetStorageDetectionReason);
    return f == null ? null : f.getAbsolutePath();
  }

  public final String getExternalStorageDirectoryPath(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    // Works like the phone path: one detection runs through getExternalStorageDirectory, and a
    // null directory passes through as a null path.
    final File f = getExternalStorageDirectory(accountId, handsetStorageDetectionReason);
    return f == null ? null : f.getAbsolutePath();
  }

  public final File getExternalStorageDirectory(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    final HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
    handler.getHandsetStorageDetails(accountId, handsetStorageDetectionReason, handsetStorageDetails);
    return handsetStorageDetails.getExternalStorageDirectory();
  }

  public final String getApplicationStorageDirectoryPath(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    // The application directory follows the same pattern, so callers must be ready for a null
    // path.
    final File f = getApplicationStorageDirectory(accountId, handsetStorageDetectionReason);
    return f == null ? null : f.getAbsolutePath();
  }

  public final File getApplicationStorageDirectory(final String accountId,
      final HandsetStorageDetectionReason handsetStorageDetectionReason) {
    final HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
    handler.getHandsetStorageDetails(accountId, handsetStorageDetectionReason, handsetStorageDetails);
    return handsetStorageDetails.getApplicationStorageDirectory();
  }
}
