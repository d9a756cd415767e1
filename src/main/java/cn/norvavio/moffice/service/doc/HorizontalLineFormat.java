/*
 * Sets up a Binder interface with no methods, so a HorizontalLineFormat acts only as a handle that
 * can cross processes and report its descriptor. Stub attaches itself under the descriptor when
 * constructed. asInterface relies on that to return the Stub to same-process callers and builds a
 * Proxy over any other binder. onTransact answers the descriptor query only.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HorizontalLineFormat extends IInterface {
   public static abstract class Stub extends Binder implements HorizontalLineFormat {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.HorizontalLineFormat";

      /**
       * Attaching under the descriptor is what allows asInterface to skip the Proxy inside the
       * same process.
       */
      public Stub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.HorizontalLineFormat");
      }

      /**
       * Returns null for null input, the registered local object if present, otherwise a new Proxy
       * holding the binder.
       */
      public static HorizontalLineFormat asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.doc.HorizontalLineFormat");
            return localInterface != null && localInterface instanceof HorizontalLineFormat ? (HorizontalLineFormat)localInterface : new Stub.Proxy(binder);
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
            reply.writeString("cn.norvavio.moffice.service.doc.HorizontalLineFormat");
            handled = true;
            break;
         // Other codes, including unknown ones, go to Binder.onTransact.
         default:
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class Proxy implements HorizontalLineFormat {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.HorizontalLineFormat";
         }
      }
   }
}
