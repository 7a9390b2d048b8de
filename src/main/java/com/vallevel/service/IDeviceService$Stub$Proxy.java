package com.vallevel.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side used when the binder lives in another process; each call is marshalled into a
 * transaction.
 */
class IDeviceService$Stub$Proxy
  implements IDeviceService
{
  private IBinder binder;

  IDeviceService$Stub$Proxy(IBinder paramIBinder)
  {
    this.binder = paramIBinder;
  }

  @Override
  public IBinder asBinder()
  {
    return this.binder;
  }

  @Override
  public final List getDeviceList()
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      // This token must match the descriptor the stub checks with enforceInterface, or the call
      // fails.
      localParcel1.writeInterfaceToken("com.vallevel.service.IDeviceService");
      this.binder.transact(1, localParcel1, localParcel2, 0);
      localParcel2.readException();
      ArrayList localArrayList = localParcel2.readArrayList(getClass().getClassLoader());
      return localArrayList;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }
}
