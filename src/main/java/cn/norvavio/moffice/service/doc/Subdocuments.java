/*
 * Links Subdocuments callers to an implementation through Android Binder. The stub registers a
 * subclass under its descriptor, and asInterface returns that same object for in-process callers
 * or wraps a foreign binder in SubdocumentsProxy. With no call codes defined, only the descriptor
 * query is handled here; onTransact passes every other code to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Subdocuments extends IInterface {
  public static abstract class SubdocumentsStub extends Binder implements Subdocuments {
    /**
     * Text that local lookup and the descriptor reply both rely on; the proxy repeats it as a
     * literal.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Subdocuments";

    /**
     * Construct the stub at attach it to the interface.
     */
    public SubdocumentsStub()
    {
      // Makes queryLocalInterface on this binder hand back the stub itself.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.Subdocuments interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.Subdocuments asInterface(IBinder obj)
    {
      // A null binder gives a null interface rather than a proxy with nothing to call.
      if ((obj == null)) {
        return null;
      }
      // Non-null only when obj is a local object registered under this descriptor.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.Subdocuments)))) {
        return (cn.norvavio.moffice.service.doc.Subdocuments)iin;
      }
      return new SubdocumentsStub.SubdocumentsProxy(obj);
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
        // Binder's own handler deals with platform codes and reports false for codes it does not
        // know.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class SubdocumentsProxy implements cn.norvavio.moffice.service.doc.Subdocuments
    {
      /**
       * Binder of the serving side, returned unchanged by asBinder.
       */
      private IBinder remote;

      SubdocumentsProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Has to match DESCRIPTOR for the two ends to agree on the interface.
        return "cn.norvavio.moffice.service.doc.Subdocuments";
      }
    }
  }
}
