/*
 * Defines a Binder interface with no methods, so a Hyperlinks object only travels between
 * processes and reports its descriptor. Stub's constructor attaches it under the descriptor
 * string. asInterface turns an IBinder into that local Stub when one is registered, or otherwise
 * into a Proxy. onTransact handles just INTERFACE_TRANSACTION.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Hyperlinks extends IInterface {
   public static abstract class Stub extends Binder implements Hyperlinks {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Hyperlinks";

      /**
       * queryLocalInterface can only find this object once it is attached under the descriptor.
       */
      public Stub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.Hyperlinks");
      }

      /**
       * Returns null for a null binder, the local object when found, else a new Proxy.
       */
      public static Hyperlinks asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.doc.Hyperlinks");
            return localInterface != null && localInterface instanceof Hyperlinks ? (Hyperlinks)localInterface : new Stub.Proxy(binder);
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
            reply.writeString("cn.norvavio.moffice.service.doc.Hyperlinks");
            handled = true;
            break;
         // Codes other than the descriptor query go to Binder.onTransact.
         default:
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class Proxy implements Hyperlinks {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.Hyperlinks";
         }
      }
   }
}
