package com.vallevel.tools;

/**
 * Told when a TimeOutThread runs out without being interrupted.
 */
public abstract interface TimeOutThread$TimeOutThreadCallback
{
  public abstract void onTimeout();
}
