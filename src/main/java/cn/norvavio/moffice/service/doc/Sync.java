/*
 * Bridges Sync callers to an implementation across Android Binder. asInterface returns the
 * registered local object when there is one and otherwise wraps the binder in SyncProxy. No call
 * codes exist yet, so the stub itself answers only the descriptor query.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Sync extends IInterface {
  public static abstract class SyncStub extends Binder implements Sync {
    /**
     * Used both to register the stub and to answer the descriptor query.
     */
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Sync";

    /**
     * Construct the stub at attach it to the interface.
     */
    public SyncStub()
    {
      // After this, queryLocalInterface on the stub returns the stub for in-process callers.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.Sync interface,
     * generating a proxy if needed.
     */
    public static Sync asInterface(IBinder obj)
    {
      // Null input gives null output, so callers must check the result.
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof test guards the cast against an object registered under this name that does
      // not implement Sync.
      if (((iin != null) && ((iin instanceof Sync)))) {
        return (Sync)iin;
      }
      return new SyncStub.SyncProxy(obj);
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
      // Replies with the descriptor so a caller can check which interface the binder serves.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class SyncProxy implements Sync
    {
      /**
       * Remote object that the proxy stands for.
       */
      private IBinder remote;

      SyncProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String getInterfaceDescriptor()
      {
        // Literal copy of DESCRIPTOR; the two must stay identical.
        return "cn.norvavio.moffice.service.doc.Sync";
      }
    }
  }
}
