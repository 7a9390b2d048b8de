/*
 * Defines a one-call binder interface for fetching a device list, split into a receiving Stub and
 * a calling Proxy. The Proxy writes the interface token, sends transaction code 1 and reads the
 * list back. The Stub's onTransact checks the token, calls getDeviceList and writes the status,
 * then the list. asInterface chooses which of the two a caller gets.
 */
package com.vallevel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDeviceService extends IInterface
{
  public abstract List getDeviceList()
    throws RemoteException;

  public abstract static class Stub extends Binder
    implements IDeviceService
  {
    /**
     * A null binder gives null. A same-process binder registered by the Stub constructor is
     * returned as is; any other binder is wrapped in a Proxy.
     */
    public static IDeviceService asInterface(IBinder binder)
    {
      IDeviceService service;
      if (binder == null)
        service = null;
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.vallevel.service.IDeviceService");
        if ((localInterface != null) && ((localInterface instanceof IDeviceService)))
          service = (IDeviceService)localInterface;
        else
          service = new Proxy(binder);
      }
      return service;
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
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      // interface descriptor query
      case 1598968902:
        reply.writeString("com.vallevel.service.IDeviceService");
        break;
      case 1:
      {
        data.enforceInterface("com.vallevel.service.IDeviceService");
        List deviceList = getDeviceList();
        // The status is written before the list because Proxy reads the exception marker first.
        reply.writeNoException();
        reply.writeList(deviceList);
        break;
      }
      }
      return handled;
    }

    static class Proxy
      implements IDeviceService
    {
      private IBinder binder;

      Proxy(IBinder binder)
      {
        this.binder = binder;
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
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vallevel.service.IDeviceService");
          // Flags 0 makes a blocking call that waits for the reply.
          this.binder.transact(1, data, reply, 0);
          // Rethrows an exception written by the remote side.
          reply.readException();
          return reply.readArrayList(getClass().getClassLoader());
        }
        finally
        {
          // The parcels go back to the pool even if the call throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
