/*
 * Lets TablesOfFigures callers reach an implementation over Android Binder. A subclass of the stub
 * registers under the descriptor; asInterface returns that same object for in-process callers and
 * wraps any other binder in TablesOfFiguresProxy. No call codes are defined, so only the
 * descriptor query is handled here and all other codes go to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TablesOfFigures extends IInterface {
  public static abstract class TablesOfFiguresStub extends Binder implements TablesOfFigures {
    /**
     * Key for registering the stub and answering the descriptor query.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TablesOfFigures";

    /**
     * Construct the stub at attach it to the interface.
     */
    public TablesOfFiguresStub()
    {
      // Makes the stub visible to queryLocalInterface in its own process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.TablesOfFigures interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.TablesOfFigures asInterface(IBinder obj)
    {
      // A null binder gives null instead of a proxy.
      if ((obj == null)) {
        return null;
      }
      // Returns the registered stub for a local binder and null for a remote one.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.TablesOfFigures)))) {
        return (cn.norvavio.moffice.service.doc.TablesOfFigures)iin;
      }
      // Remote binders are wrapped so callers use the same interface either way.
      return new TablesOfFiguresStub.TablesOfFiguresProxy(obj);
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
        // Binder handles the platform's codes and returns false for unknown ones.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class TablesOfFiguresProxy implements cn.norvavio.moffice.service.doc.TablesOfFigures
    {
      /**
       * Handle to the remote object.
       */
      private IBinder remote;

      TablesOfFiguresProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Kept equal to DESCRIPTOR in the stub.
        return "cn.norvavio.moffice.service.doc.TablesOfFigures";
      }
    }
  }
}
