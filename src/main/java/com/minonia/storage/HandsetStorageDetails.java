/*
 * Holds one detection result for the handset's storage: a handset type, support flags, state
 * strings and directories. A storage handler fills these in through setters, and callers read them
 * back through getters. Every field starts unset, with type OTHER, flags false and strings and
 * files null, so a caller sees these defaults for anything the chosen handler did not set.
 */
package com.minonia.storage;

import java.io.File;

public class HandsetStorageDetails {

  /**
   * Nine handset kinds: OTHER, plus two variants for each of four vendors, one with and one
   * without separate phone storage.
   */
  public enum HANDSET_TYPE {

    OTHER,
    HTC_NO_PHONE_STORAGE,
    SAMSUNG_NO_PHONE_STORAGE,
    MOTOROLA_NO_PHONE_STORAGE,
    SONY_NO_PHONE_STORAGE,
    HTC_HAS_PHONE_STORAGE,
    SAMSUNG_HAS_PHONE_STORAGE,
    MOTOROLA_HAS_PHONE_STORAGE,
    SONY_HAS_PHONE_STORAGE;

  }

  private HANDSET_TYPE handsetType = HANDSET_TYPE.OTHER;
  private boolean supportsPhoneStorage = false;
  private boolean supportsExternalStorage = false;
  /**
   * State strings stay null unless set, and Storage turns a null state into an empty string before
   * returning it.
   */
  private String phoneStorageState = null;
  private String externalStorageState = null;
  /**
   * Directories are null until set, and Storage's path getters pass that null on as a null path
   * rather than failing.
   */
  private File phoneStorageDirectory = null;
  private File externalStorageDirectory = null;
  private File applicationStorageDirectory = null;

  public final void setHandsetType(final HANDSET_TYPE value) {
    this.handsetType = value;
  }

  public final boolean getSupportsPhoneStorage() {
    return this.supportsPhoneStorage;
  }

  public final void setSupportsPhoneStorage(boolean supportsPhoneStorage) {
    this.supportsPhoneStorage = supportsPhoneStorage;
  }

  public final void setSupportsExternalStorage(boolean supportsExternalStorage) {
    this.supportsExternalStorage = supportsExternalStorage;
  }

  public final String getPhoneStorageState() {
    return phoneStorageState;
  }

  public final void setPhoneStorageState(String phoneStorageState) {
    this.phoneStorageState = phoneStorageState;
  }

  public final String getExternalStorageState() {
    return externalStorageState;
  }

  public final void setExternalStorageState(String externalStorageState) {
    this.externalStorageState = externalStorageState;
  }

  public final File getPhoneStorageDirectory() {
    return phoneStorageDirectory;
  }

  public final void setPhoneStorageDirectory(File phoneStorageDirectory) {
    this.phoneStorageDirectory = phoneStorageDirectory;
  }

  public final File getExternalStorageDirectory() {
    return externalStorageDirectory;
  }

  public final void setExternalStorageDirectory(File externalStorageDirectory) {
    this.externalStorageDirectory = externalStorageDirectory;
  }

  public final File getApplicationStorageDirectory() {
    return applicationStorageDirectory;
  }

  public final void setApplicationStorageDirectory(File applicationStorageDirectory) {
    this.applicationStorageDirectory = applicationStorageDirectory;
  }

  @Override
  public String toString() {
    // Lists all eight fields for the trace logging in HandsetStorageHandler, printing null for any
    // field that was never set.
    return String
        .format(
            "mApplicationStorageDirectory=%s, mExternalStorageDirectory=%s, mExternalStorageState=%s, mPhoneStorageDirectory=%s, mPhoneStorageState=%s, mSupportsExternalStorage=%s, mSupportsPhoneStorage=%s, mHandsetType=%s",
            applicationStorageDirectory, externalStorageDirectory,
            externalStorageState, phoneStorageDirectory, phoneStorageState,
            supportsExternalStorage, supportsPhoneStorage, handsetType);
  }

}
