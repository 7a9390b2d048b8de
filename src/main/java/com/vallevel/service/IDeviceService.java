package com.vallevel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder interface with one call; the list may come from another process.
 */
public interface IDeviceService extends IInterface
{
  public abstract List getDeviceList()
    throws RemoteException;

  public abstract static class Stub extends Binder
    implements IDeviceService
  {
    /**
     * Returns null for a null binder, the object itself when it is in this process, otherwise a
     * proxy.
     */
    public static IDeviceService asInterface(IBinder paramIBinder)
    {
      IDeviceService localObject;
      if (paramIBinder == null)
        localObject = null;
      else
      {
        IInterface localIInterface = paramIBinder.queryLocalInterface("com.vallevel.service.IDeviceService");
        if ((localIInterface != null) && ((localIInterface instanceof IDeviceService)))
          localObject = (IDeviceService)localIInterface;
        else
          localObject = new Proxy(paramIBinder);
      }
      return localObject;
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    public Stub()
    {
      attachInterface(this, "com.vallevel.service.IDeviceService");
    }

    @Override
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      boolean bool = true;
      switch (paramInt1)
      {
      default:
        bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
        break;
      // interface descriptor query
      case 1598968902:
        paramParcel2.writeString("com.vallevel.service.IDeviceService");
        break;
      // Code 1 must match the transaction code the proxy sends for getDeviceList.
      case 1:
      {
        paramParcel1.enforceInterface("com.vallevel.service.IDeviceService");
        List localList = getDeviceList();
        // The no-exception marker must come before the list, because the proxy reads the exception
        // slot first.
        paramParcel2.writeNoException();
        paramParcel2.writeList(localList);
        break;
      }
      }
      return bool;
    }

    /**
     * Client side used when the binder lives in another process; each call is marshalled into a
     * transaction.
     */
    static class Proxy
      implements IDeviceService
    {
      private IBinder binder;

      Proxy(IBinder paramIBinder)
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
  }
}
