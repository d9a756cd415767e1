/*
 * Provides a Binder bridge for TextColumn2, so callers can use an implementation in this process
 * or another one. A TextColumn2Stub subclass registers under the descriptor; asInterface looks up
 * that local object and falls back to a TextColumn2Proxy around the binder. No call codes are
 * declared, so the descriptor query is the only transaction answered here and other codes go to
 * Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TextColumn2 extends IInterface {
  public static abstract class TextColumn2Stub extends Binder implements TextColumn2 {
    /**
     * Identity text that registration, lookup and the descriptor reply all rely on.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TextColumn2";

    /**
     * Construct the stub at attach it to the interface.
     */
    public TextColumn2Stub()
    {
      // Lets queryLocalInterface return this stub to callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.TextColumn2 interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.TextColumn2 asInterface(IBinder obj)
    {
      // A null binder produces null rather than a proxy.
      if ((obj == null)) {
        return null;
      }
      // Returns the local registration for an in-process binder and null for a remote one.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.TextColumn2)))) {
        return (cn.norvavio.moffice.service.doc.TextColumn2)iin;
      }
      // Remote case: calls are forwarded over the binder.
      return new TextColumn2Stub.TextColumn2Proxy(obj);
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
      case IBinder.INTERFACE_TRANSACTION: 
        // Tells the caller which interface this binder serves.
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class TextColumn2Proxy implements cn.norvavio.moffice.service.doc.TextColumn2
    {
      /**
       * Remote binder the proxy forwards to.
       */
      private IBinder remote;

      TextColumn2Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Literal that has to equal DESCRIPTOR.
        return "cn.norvavio.moffice.service.doc.TextColumn2";
      }
    }
  }
}
