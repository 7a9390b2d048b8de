package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.util.NabActions;

/**
 * A pool task tagged with its action, so a rejection log can list what was queued.
 */
public abstract interface NabManager$WsgRunnable extends Runnable
{
  public abstract NabActions getAction();
}
