/*
 * Defines a Binder interface with no methods of its own, so across processes an instance can only
 * be handed around and asked which interface it is. Stub is the receiving side. Its constructor
 * registers it under the descriptor string. asInterface turns any IBinder into either that same
 * local object or a Proxy around the remote binder. onTransact answers only the descriptor query.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GradientStops extends IInterface {
   public static abstract class Stub extends Binder implements GradientStops {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.GradientStops";

      /**
       * attachInterface links this object to the descriptor, which lets queryLocalInterface in
       * asInterface find it when caller and stub share a process.
       */
      public Stub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.GradientStops");
      }

      /**
       * A null binder gives null. A binder from this process gives back the registered Stub
       * itself, so no parceling happens. Any other binder is wrapped in a new Proxy on each call.
       */
      public static GradientStops asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.doc.GradientStops");
            return localInterface != null && localInterface instanceof GradientStops ? (GradientStops)localInterface : new Stub.Proxy(binder);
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
            reply.writeString("cn.norvavio.moffice.service.doc.GradientStops");
            handled = true;
            break;
         // Every other code, unknown ones included, goes to Binder.onTransact.
         default:
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class Proxy implements GradientStops {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.GradientStops";
         }
      }
   }
}
