/*
 * Declares a Binder interface without methods, so a Hyperlink can only be passed across processes
 * and asked for its descriptor. The Stub constructor registers the object under that descriptor.
 * asInterface hands same-process callers the Stub itself and wraps remote binders in a Proxy.
 * onTransact replies only to the descriptor query.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Hyperlink extends IInterface {
   public static abstract class Stub extends Binder implements Hyperlink {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Hyperlink";

      /**
       * This registration lets queryLocalInterface in asInterface return the object directly.
       */
      public Stub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.Hyperlink");
      }

      /**
       * Null maps to null. A local binder maps to the Stub and a remote binder to a newly created
       * Proxy.
       */
      public static Hyperlink asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.doc.Hyperlink");
            return localInterface != null && localInterface instanceof Hyperlink ? (Hyperlink)localInterface : new Stub.Proxy(binder);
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
            reply.writeString("cn.norvavio.moffice.service.doc.Hyperlink");
            handled = true;
            break;
         // Everything but the descriptor query is passed to Binder.onTransact.
         default:
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class Proxy implements Hyperlink {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.Hyperlink";
         }
      }
   }
}
