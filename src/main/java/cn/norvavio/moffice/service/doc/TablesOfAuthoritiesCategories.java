/*
 * Wraps a TablesOfAuthoritiesCategories implementation for Android Binder. A subclass of the stub
 * registers under the descriptor, and asInterface returns that object to callers in the same
 * process or a TablesOfAuthoritiesCategoriesProxy around the binder otherwise. No call codes are
 * declared, so onTransact replies only to the descriptor query and gives every other code to
 * Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TablesOfAuthoritiesCategories extends IInterface {
  public static abstract class TablesOfAuthoritiesCategoriesStub extends Binder implements TablesOfAuthoritiesCategories {
    /**
     * Matched by queryLocalInterface and written out for the descriptor query; both ends need the
     * same text.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TablesOfAuthoritiesCategories";

    /**
     * Construct the stub at attach it to the interface.
     */
    public TablesOfAuthoritiesCategoriesStub()
    {
      // Without this registration, local lookups would find nothing and callers would get a proxy
      // even in-process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.TablesOfAuthoritiesCategories interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.TablesOfAuthoritiesCategories asInterface(IBinder obj)
    {
      // Returns null for a null binder instead of building a proxy.
      if ((obj == null)) {
        return null;
      }
      // Finds the stub only when it lives in this process under this descriptor.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.TablesOfAuthoritiesCategories)))) {
        return (cn.norvavio.moffice.service.doc.TablesOfAuthoritiesCategories)iin;
      }
      // For a remote binder, calls pass through the proxy.
      return new TablesOfAuthoritiesCategoriesStub.TablesOfAuthoritiesCategoriesProxy(obj);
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
        // Binder's handler covers platform codes and reports false for the rest.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class TablesOfAuthoritiesCategoriesProxy implements cn.norvavio.moffice.service.doc.TablesOfAuthoritiesCategories
    {
      /**
       * Remote object that this proxy represents.
       */
      private IBinder remote;

      TablesOfAuthoritiesCategoriesProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Has to match DESCRIPTOR for the interface names to agree.
        return "cn.norvavio.moffice.service.doc.TablesOfAuthoritiesCategories";
      }
    }
  }
}
