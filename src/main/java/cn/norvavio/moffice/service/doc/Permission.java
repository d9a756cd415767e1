/*
 * Binder plumbing for a Permission object that declares no methods of its own. asInterface returns
 * the local stub when the binder lives in this process and otherwise a PermissionProxy, which can
 * only report its binder and descriptor. The stub answers just the descriptor query and hands
 * every other code to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Permission extends IInterface {
   abstract class PermissionStub extends Binder implements Permission {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Permission";

      public PermissionStub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.Permission");
      }

      public static Permission asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.Permission");
            // A null binder gives null; a same-process binder registered under this descriptor is
            // returned as it is, and anything else is wrapped.
            return local != null && local instanceof Permission ? (Permission)local : new PermissionStub.PermissionProxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled;
         // 1598968902 is the interface transaction that reports the descriptor
         if (code != IBinder.INTERFACE_TRANSACTION) {
            // With no methods declared, every code other than the descriptor query goes to
            // Binder's default handling.
            handled = super.onTransact(code, data, reply, flags);
         } else {
            handled = true;
            reply.writeString("cn.norvavio.moffice.service.doc.Permission");
         }

         return handled;
      }

      private static class PermissionProxy implements Permission {
         private IBinder mRemote;

         PermissionProxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.Permission";
         }
      }
   }
}
