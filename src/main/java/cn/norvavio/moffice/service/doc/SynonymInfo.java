/*
 * Gives SynonymInfo callers a Binder handle that works in this process or another one. A concrete
 * SynonymInfoStub subclass registers under the descriptor; asInterface looks that registration up
 * and falls back to a SynonymInfoProxy around the binder. No call codes are declared, so
 * onTransact answers only the descriptor query and passes every other code to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SynonymInfo extends IInterface {
  public static abstract class SynonymInfoStub extends Binder implements SynonymInfo {
    /**
     * Identity string matched by queryLocalInterface and written in reply to the descriptor query.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.SynonymInfo";

    /**
     * Construct the stub at attach it to the interface.
     */
    public SynonymInfoStub()
    {
      // Registration that lets local lookups return this stub directly.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.SynonymInfo interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.SynonymInfo asInterface(IBinder obj)
    {
      // Without a binder there is nothing to wrap, so null is returned.
      if ((obj == null)) {
        return null;
      }
      // Returns the registered object for a binder in this process and null for a remote one.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.SynonymInfo)))) {
        return (cn.norvavio.moffice.service.doc.SynonymInfo)iin;
      }
      // Remote case: calls go through the wrapped binder.
      return new SynonymInfoStub.SynonymInfoProxy(obj);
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
        // Unknown codes go to Binder, which returns false for codes it does not handle.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class SynonymInfoProxy implements cn.norvavio.moffice.service.doc.SynonymInfo
    {
      /**
       * Binder of the serving side; the proxy keeps it for its whole life.
       */
      private IBinder remote;

      SynonymInfoProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Must equal DESCRIPTOR in the stub.
        return "cn.norvavio.moffice.service.doc.SynonymInfo";
      }
    }
  }
}
