package com.minonia.syncdrive.android.nab;

/**
 * Told once about each auth result, after which it is removed.
 */
public abstract interface NabManager$AuthListener
{
  public abstract void onAuthResult();
}
