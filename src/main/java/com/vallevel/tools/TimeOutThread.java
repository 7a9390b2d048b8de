package com.vallevel.tools;

/**
 * Waits the given number of milliseconds, then calls the callback; interrupt() cancels it.
 */
public class TimeOutThread extends Thread
{
  private final long _timeout;
  private final TimeOutThreadCallback _callback;

  public TimeOutThread(long a_Timeout, TimeOutThreadCallback a_Callback)
  {
    this._timeout = a_Timeout;
    this._callback = a_Callback;
  }

  @Override
  public void run()
  {
    try
    {
      Thread.sleep(this._timeout);
    }
    catch (InterruptedException e)
    {
      return;
    }
    if (this._callback != null)
      this._callback.onTimeout();
  }

  /**
   * Told when a TimeOutThread runs out without being interrupted.
   */
  public abstract interface TimeOutThreadCallback
  {
    public abstract void onTimeout();
  }
}
