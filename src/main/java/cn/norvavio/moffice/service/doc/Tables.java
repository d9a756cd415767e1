/*
 * Connects Tables callers to an implementation over Android Binder. TablesStub registers itself
 * under the descriptor, and asInterface returns that local object or wraps a remote binder in
 * TablesProxy. No call codes are defined, so onTransact answers only the descriptor query and
 * sends every other code to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Tables extends IInterface {
  public static abstract class TablesStub extends Binder implements Tables {
    /**
     * Name under which the stub registers and which the descriptor query returns.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Tables";

    /**
     * Construct the stub at attach it to the interface.
     */
    public TablesStub()
    {
      // Needed for queryLocalInterface to find this object inside the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.Tables interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.Tables asInterface(IBinder obj)
    {
      // Null binder in, null interface out.
      if ((obj == null)) {
        return null;
      }
      // Non-null only for an object registered in this process under this descriptor.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.Tables)))) {
        return (cn.norvavio.moffice.service.doc.Tables)iin;
      }
      // A binder from another process is wrapped rather than cast.
      return new TablesStub.TablesProxy(obj);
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
      // Platform query asking which interface this binder implements.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class TablesProxy implements cn.norvavio.moffice.service.doc.Tables
    {
      /**
       * Wrapped binder that asBinder hands back.
       */
      private IBinder remote;

      TablesProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Kept identical to DESCRIPTOR so both ends name the same interface.
        return "cn.norvavio.moffice.service.doc.Tables";
      }
    }
  }
}
