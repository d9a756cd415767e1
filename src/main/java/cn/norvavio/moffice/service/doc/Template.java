/*
 * Connects Template callers to an implementation across Android Binder. TemplateStub registers
 * itself under the descriptor; asInterface returns that local object when one is registered and
 * otherwise a TemplateProxy over the binder. No call codes exist, so onTransact answers only the
 * descriptor query and passes every other code to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Template extends IInterface {
  public static abstract class TemplateStub extends Binder implements Template {
    /**
     * Name used for registration, local lookup and the descriptor reply.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Template";

    /**
     * Construct the stub at attach it to the interface.
     */
    public TemplateStub()
    {
      // Needed so a same-process lookup gets this object back.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.Template interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.Template asInterface(IBinder obj)
    {
      // Null input returns null, so callers must check.
      if ((obj == null)) {
        return null;
      }
      // Non-null only when the binder is a local object registered under this descriptor.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.Template)))) {
        return (cn.norvavio.moffice.service.doc.Template)iin;
      }
      // Wraps a binder from another process.
      return new TemplateStub.TemplateProxy(obj);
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
        // Binder processes platform codes and returns false for any it does not know.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class TemplateProxy implements cn.norvavio.moffice.service.doc.Template
    {
      /**
       * Binder of the serving side, handed back by asBinder.
       */
      private IBinder remote;

      TemplateProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Must match DESCRIPTOR for both ends to agree.
        return "cn.norvavio.moffice.service.doc.Template";
      }
    }
  }
}
