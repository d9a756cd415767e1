/*
 * Binder stub and proxy for a Research object that has no methods. Through asInterface a
 * same-process binder resolves to the stub registered under the descriptor and a remote one to a
 * ResearchProxy holding the binder. Incoming transactions other than the descriptor query go to
 * Binder's default handling.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Research extends IInterface {
   abstract class ResearchStub extends Binder implements Research {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Research";

      public ResearchStub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.Research");
      }

      public static Research asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.Research");
            // A new proxy is built on each call with a non-local binder, so two resolutions of the
            // same binder give distinct proxy objects.
            return local != null && local instanceof Research ? (Research)local : new ResearchStub.ResearchProxy(obj);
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
            reply.writeString("cn.norvavio.moffice.service.doc.Research");
         }

         return handled;
      }

      private static class ResearchProxy implements Research {
         private IBinder mRemote;

         ResearchProxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            // The proxy reports the same descriptor string that the stub registers under and
            // writes in its reply.
            return "cn.norvavio.moffice.service.doc.Research";
         }
      }
   }
}
