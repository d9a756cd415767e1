/*
 * Carries a ProofreadingErrors handle between processes over Binder, although the interface has no
 * methods of its own. ProofreadingErrorsStub is the receiving side and answers only the descriptor
 * query, while asInterface chooses between the in-process stub and a ProofreadingErrorsProxy that
 * wraps a foreign binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProofreadingErrors extends IInterface {
   abstract class ProofreadingErrorsStub extends Binder implements ProofreadingErrors {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.ProofreadingErrors";

      public ProofreadingErrorsStub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.ProofreadingErrors");
      }

      public static ProofreadingErrors asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.ProofreadingErrors");
            // Because of the instanceof check, a local object registered under this descriptor but
            // of another type is wrapped in a proxy rather than cast.
            return local != null && local instanceof ProofreadingErrors ? (ProofreadingErrors)local : new ProofreadingErrorsStub.ProofreadingErrorsProxy(obj);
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
            // The descriptor goes into the reply so a caller can confirm which interface the
            // binder implements; the call is reported as handled.
            reply.writeString("cn.norvavio.moffice.service.doc.ProofreadingErrors");
         }

         return handled;
      }

      private static class ProofreadingErrorsProxy implements ProofreadingErrors {
         private IBinder mRemote;

         ProofreadingErrorsProxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.ProofreadingErrors";
         }
      }
   }
}
