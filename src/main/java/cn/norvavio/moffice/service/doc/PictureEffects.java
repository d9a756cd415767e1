/*
 * Lets a PictureEffects reference cross process boundaries through Binder even though the
 * interface carries no calls: the stub registers itself under its descriptor, asInterface resolves
 * a binder to either that stub or a proxy, and the proxy simply holds the remote binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PictureEffects extends IInterface {
   abstract class PictureEffectsStub extends Binder implements PictureEffects {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.PictureEffects";

      public PictureEffectsStub() {
         // This registration makes queryLocalInterface in asInterface return this object for
         // callers in the same process.
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.PictureEffects");
      }

      public static PictureEffects asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.PictureEffects");
            return local != null && local instanceof PictureEffects ? (PictureEffects)local : new PictureEffectsStub.PictureEffectsProxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled;
         // 1598968902 is the interface transaction that reports the descriptor
         if (code != IBinder.INTERFACE_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
         } else {
            handled = true;
            reply.writeString("cn.norvavio.moffice.service.doc.PictureEffects");
         }

         return handled;
      }

      private static class PictureEffectsProxy implements PictureEffects {
         /**
          * Only the remote binder is kept; asBinder returns it so the object can be passed on in
          * later calls unchanged.
          */
         private IBinder mRemote;

         PictureEffectsProxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.PictureEffects";
         }
      }
   }
}
