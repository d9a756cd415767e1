/*
 * Declares a Binder interface with no methods, so an HTMLDivisions instance can only be passed
 * between processes and asked for its descriptor. Stub registers itself under that descriptor in
 * its constructor. asInterface uses the registration to give a same-process caller the Stub itself
 * and wraps any other binder in a Proxy. onTransact handles just the descriptor query.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HTMLDivisions extends IInterface {
   public static abstract class Stub extends Binder implements HTMLDivisions {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.HTMLDivisions";

      /**
       * Without this registration queryLocalInterface finds nothing, and even local callers would
       * get a Proxy.
       */
      public Stub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.HTMLDivisions");
      }

      /**
       * Null in gives null out. A non-null binder yields either the local object or a fresh Proxy.
       */
      public static HTMLDivisions asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.doc.HTMLDivisions");
            return localInterface != null && localInterface instanceof HTMLDivisions ? (HTMLDivisions)localInterface : new Stub.Proxy(binder);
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
            reply.writeString("cn.norvavio.moffice.service.doc.HTMLDivisions");
            handled = true;
            break;
         // All codes besides the descriptor query are left to Binder.onTransact.
         default:
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class Proxy implements HTMLDivisions {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.HTMLDivisions";
         }
      }
   }
}
