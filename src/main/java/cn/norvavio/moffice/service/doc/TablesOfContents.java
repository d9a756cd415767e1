/*
 * Exposes a TablesOfContents implementation through Android Binder. The stub registers itself
 * under its descriptor; asInterface returns the local object when queryLocalInterface finds it,
 * and otherwise wraps the binder in TablesOfContentsProxy. With no call codes defined, the stub
 * answers only the descriptor query and passes every other code to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TablesOfContents extends IInterface {
  public static abstract class TablesOfContentsStub extends Binder implements TablesOfContents {
    /**
     * One string for registration, lookup and the descriptor reply.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TablesOfContents";

    /**
     * Construct the stub at attach it to the interface.
     */
    public TablesOfContentsStub()
    {
      // Registers the stub so same-process lookups return it directly.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.TablesOfContents interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.TablesOfContents asInterface(IBinder obj)
    {
      // A null binder maps to a null interface.
      if ((obj == null)) {
        return null;
      }
      // Null for binders from another process, which then get a proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The type check guards the cast against an object that does not implement TablesOfContents.
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.TablesOfContents)))) {
        return (cn.norvavio.moffice.service.doc.TablesOfContents)iin;
      }
      return new TablesOfContentsStub.TablesOfContentsProxy(obj);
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
        // Unhandled codes go to Binder, which returns false for codes it does not know.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class TablesOfContentsProxy implements cn.norvavio.moffice.service.doc.TablesOfContents
    {
      /**
       * Binder to the serving side, returned by asBinder.
       */
      private IBinder remote;

      TablesOfContentsProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Must stay in step with DESCRIPTOR.
        return "cn.norvavio.moffice.service.doc.TablesOfContents";
      }
    }
  }
}
