/*
 * Declares a Binder interface with no methods beyond asBinder. Stub handles just the descriptor
 * query, and Proxy only stores the remote binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ThreeDFormat extends IInterface {
   
   public static abstract class Stub extends Binder implements ThreeDFormat {
      
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.ThreeDFormat";
      
      public Stub() {
         attachInterface(this, DESCRIPTOR);
      }
      
      /**
       * A null binder yields null; a binder whose local interface is a ThreeDFormat is returned
       * directly, and any other binder is wrapped in a Proxy.
       */
      public static ThreeDFormat asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof ThreeDFormat? (ThreeDFormat)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * With no method codes defined, only INTERFACE_TRANSACTION is answered here; every other
       * code goes to Binder.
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
      
      private static class Proxy implements ThreeDFormat {
         
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.ThreeDFormat";
         }
         
         /**
          * Returns the remote binder the Proxy wraps, so passing it on forwards the original
          * reference.
          */
         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
