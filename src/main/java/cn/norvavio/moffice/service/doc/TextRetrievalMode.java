/*
 * Declares a Binder interface with no calls of its own. Stub answers only INTERFACE_TRANSACTION,
 * and Proxy wraps a remote binder for callers in another process.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TextRetrievalMode extends IInterface {
   
   public static abstract class Stub extends Binder implements TextRetrievalMode {
      
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TextRetrievalMode";
      
      public Stub() {
         // Registering under DESCRIPTOR makes queryLocalInterface return this object, which
         // asInterface then uses without a Proxy.
         attachInterface(this, DESCRIPTOR);
      }
      
      /**
       * Gives null for a null binder, the local implementation when one is registered under
       * DESCRIPTOR, and a Proxy otherwise.
       */
      public static TextRetrievalMode asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof TextRetrievalMode? (TextRetrievalMode)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * Replies with the descriptor for INTERFACE_TRANSACTION and passes every other code to
       * Binder's default handling.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean _result;
         switch(code) {
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            _result = true;
            break;
         default:
            _result = super.onTransact(code, data, reply, flags);
         }
         
         return _result;
      }
      
      private static class Proxy implements TextRetrievalMode {
         
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.TextRetrievalMode";
         }
         
         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
