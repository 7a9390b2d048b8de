package com.vallevel.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface with one call; the list may come from another process.
 */
public interface IDeviceService extends IInterface
{
  public abstract List getDeviceList()
    throws RemoteException;
}
