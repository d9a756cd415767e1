/*
 * Connects StyleSheets callers to an implementation through Android Binder, in this process or
 * another one. A concrete StyleSheetsStub subclass registers itself under the descriptor, and
 * asInterface gives callers either that local object or a StyleSheetsProxy around a remote
 * IBinder. No call codes are defined, so the descriptor query is the only transaction this stub
 * answers itself.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StyleSheets extends IInterface {
  public static abstract class StyleSheetsStub extends Binder implements StyleSheets {
    /**
     * Key that ties attachInterface, queryLocalInterface and the descriptor reply together; a
     * lookup matches only when both sides use this exact text.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.StyleSheets";

    /**
     * Construct the stub at attach it to the interface.
     */
    public StyleSheetsStub()
    {
      // Registering here is what lets queryLocalInterface on this binder return the stub itself to
      // callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.StyleSheets interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.StyleSheets asInterface(IBinder obj)
    {
      if ((obj == null)) {
        return null;
      }
      // Yields the registered object only when obj belongs to this process; for a remote binder it
      // gives null, which leads to the proxy below.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.StyleSheets)))) {
        return (cn.norvavio.moffice.service.doc.StyleSheets)iin;
      }
      return new StyleSheetsStub.StyleSheetsProxy(obj);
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
      // Answers the platform's descriptor query by writing the descriptor into the reply.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class StyleSheetsProxy implements cn.norvavio.moffice.service.doc.StyleSheets
    {
      /**
       * Handle to the serving object; every call made through the proxy travels over it.
       */
      private IBinder remote;

      StyleSheetsProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Must stay equal to DESCRIPTOR in the stub for both ends to name the same interface.
        return "cn.norvavio.moffice.service.doc.StyleSheets";
      }
    }
  }
}
