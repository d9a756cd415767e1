/*
 * Wraps a ReflectionFormat object for Binder IPC. The interface defines no calls, so the stub only
 * replies to the descriptor query and the proxy only keeps the remote binder. asInterface chooses
 * between the two: the registered local stub in the same process, a new proxy otherwise, and null
 * for a null binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReflectionFormat extends IInterface {
   abstract class ReflectionFormatStub extends Binder implements ReflectionFormat {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.ReflectionFormat";

      public ReflectionFormatStub() {
         // Without this registration queryLocalInterface would find nothing, and even callers in
         // the same process would be given a proxy.
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.ReflectionFormat");
      }

      public static ReflectionFormat asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.ReflectionFormat");
            return local != null && local instanceof ReflectionFormat ? (ReflectionFormat)local : new ReflectionFormatStub.ReflectionFormatProxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled;
         // 1598968902 is the interface transaction that reports the descriptor
         if (code != IBinder.INTERFACE_TRANSACTION) {
            // Binder's default handler decides whether any code other than the descriptor query is
            // consumed.
            handled = super.onTransact(code, data, reply, flags);
         } else {
            handled = true;
            reply.writeString("cn.norvavio.moffice.service.doc.ReflectionFormat");
         }

         return handled;
      }

      private static class ReflectionFormatProxy implements ReflectionFormat {
         private IBinder mRemote;

         ReflectionFormatProxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.ReflectionFormat";
         }
      }
   }
}
