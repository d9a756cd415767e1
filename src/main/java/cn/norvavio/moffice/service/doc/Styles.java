/*
 * Lets a client read a list of styles, first a count and then one style by index, from an
 * implementation that may run in another process. StylesProxy writes the interface token and any
 * argument into a Parcel, sends it under a numeric code and decodes the reply.
 * StylesStub.onTransact on the serving side checks the token, calls the subclass's getCount or
 * getStyle and writes the result back. The proxy and the stub must agree on the code numbers and
 * on the order in which values are written and read.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Styles extends IInterface {
  public static abstract class StylesStub extends Binder implements Styles {
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Styles";
    /**
     * Codes carried by transact; the proxy and onTransact switch on the same numbers, so changing
     * one side alone routes a call to the wrong method.
     */
    static final int TRANSACTION_getCount = 1;
    static final int TRANSACTION_getStyle = 2;

    /**
     * Construct the stub at attach it to the interface.
     */
    public StylesStub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.Styles interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.Styles asInterface(IBinder obj)
    {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.Styles)))) {
        return (cn.norvavio.moffice.service.doc.Styles)iin;
      }
      return new StylesStub.StylesProxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      case TRANSACTION_getCount:
        // Reads the token the proxy wrote first and rejects the call if it names another
        // interface; this must happen before any argument is read.
        data.enforceInterface(DESCRIPTOR);
        int _result = getCount();
        // The no-exception marker goes before the value because the proxy calls readException
        // before readInt.
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      case TRANSACTION_getStyle:
        data.enforceInterface(DESCRIPTOR);
        // The index comes straight from the parcel; any range check is left to the getStyle
        // implementation.
        Style _result1 = getStyle(data.readInt());
        reply.writeNoException();
        // A null style is sent as a null binder rather than failing on asBinder.
        reply.writeStrongBinder((_result1 != null ? _result1.asBinder() : null));
        return true;
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class StylesProxy implements cn.norvavio.moffice.service.doc.Styles
    {
      private IBinder remote;

      StylesProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public int getCount()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Styles");
          // Flag 0 makes this a two-way call that blocks until the reply arrives.
          this.remote.transact(TRANSACTION_getCount, _data, _reply, 0);
          // Rethrows an exception the serving side recorded in the reply, so the int is read only
          // on success.
          _reply.readException();
          return _reply.readInt();
        }
        finally {
          // Parcels taken from obtain go back to the pool even when transact or a read throws.
          _reply.recycle();
          _data.recycle(); }
      }

      public Style getStyle(int index) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Styles");
          // Written after the token, matching the stub, which reads the token and then one int.
          _data.writeInt(index);
          this.remote.transact(TRANSACTION_getStyle, _data, _reply, 0);
          _reply.readException();
          // The reply carries the style as a binder; StyleStub.asInterface turns it back into a
          // Style for the caller.
          return Style.StyleStub.asInterface(_reply.readStrongBinder());
        }finally {
          _reply.recycle();
          _data.recycle(); 
        }
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor() {
        return "cn.norvavio.moffice.service.doc.Styles";
      }
    }
  }

public abstract int getCount() throws RemoteException;

public abstract cn.norvavio.moffice.service.doc.Style getStyle(int index) throws RemoteException;
}
