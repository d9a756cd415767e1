/*
 * Provides a Binder interface that declares no calls, so a HeaderFooter can only cross processes
 * as a handle whose descriptor can be queried. Stub's constructor attaches it under the descriptor
 * string. asInterface returns that local object when queryLocalInterface finds it, or a Proxy
 * around a remote binder. onTransact handles only INTERFACE_TRANSACTION.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HeaderFooter extends IInterface {
   public static abstract class Stub extends Binder implements HeaderFooter {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.HeaderFooter";

      /**
       * The attached descriptor is the key queryLocalInterface matches in asInterface.
       */
      public Stub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.HeaderFooter");
      }

      /**
       * A null binder returns null. A local binder returns the Stub without parceling. A remote
       * one gets a new Proxy.
       */
      public static HeaderFooter asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.doc.HeaderFooter");
            return localInterface != null && localInterface instanceof HeaderFooter ? (HeaderFooter)localInterface : new Stub.Proxy(binder);
         }
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled;
         switch(code) {
         case IBinder.INTERFACE_TRANSACTION:
            reply.writeString("cn.norvavio.moffice.service.doc.HeaderFooter");
            handled = true;
            break;
         // Any unlisted code is handed to Binder.onTransact.
         default:
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class Proxy implements HeaderFooter {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.HeaderFooter";
         }
      }
   }
}
