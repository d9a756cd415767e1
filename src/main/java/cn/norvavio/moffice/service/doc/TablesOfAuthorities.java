/*
 * Puts a TablesOfAuthorities implementation behind Android Binder so callers can reach it in this
 * process or another one. The stub registers itself under its descriptor; asInterface checks for
 * that local registration and otherwise returns a TablesOfAuthoritiesProxy over the binder. No
 * call codes exist, so only the descriptor query is answered here and other codes go to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TablesOfAuthorities extends IInterface {
  public static abstract class TablesOfAuthoritiesStub extends Binder implements TablesOfAuthorities {
    /**
     * Shared key for registration, local lookup and the descriptor reply.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TablesOfAuthorities";

    /**
     * Construct the stub at attach it to the interface.
     */
    public TablesOfAuthoritiesStub()
    {
      // Lets an in-process asInterface call return the stub itself instead of a proxy.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.TablesOfAuthorities interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.TablesOfAuthorities asInterface(IBinder obj)
    {
      // A null binder yields null, with no proxy created.
      if ((obj == null)) {
        return null;
      }
      // Gives the local object only if it was registered under this exact descriptor.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof test keeps the cast from failing on an object that does not implement this
      // interface.
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.TablesOfAuthorities)))) {
        return (cn.norvavio.moffice.service.doc.TablesOfAuthorities)iin;
      }
      return new TablesOfAuthoritiesStub.TablesOfAuthoritiesProxy(obj);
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
        // Codes other than the descriptor query go to Binder, which returns false for those it
        // does not handle.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class TablesOfAuthoritiesProxy implements cn.norvavio.moffice.service.doc.TablesOfAuthorities
    {
      /**
       * Binder of the serving object, exposed through asBinder.
       */
      private IBinder remote;

      TablesOfAuthoritiesProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Literal that must stay equal to DESCRIPTOR.
        return "cn.norvavio.moffice.service.doc.TablesOfAuthorities";
      }
    }
  }
}
