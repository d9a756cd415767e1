/*
 * Declares a Binder interface with no methods of its own, so Stub replies only to the descriptor
 * query and Proxy just wraps a remote binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Variables extends IInterface {
   
   public static abstract class Stub extends Binder implements Variables {
      
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Variables";
      
      public Stub() {
         attachInterface(this, DESCRIPTOR);
      }
      
      /**
       * Null gives null, and a local Variables found under DESCRIPTOR is returned unwrapped. Any
       * other binder becomes a Proxy.
       */
      public static Variables asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof Variables? (Variables)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * The descriptor query is the only code handled; the rest go to Binder's default handling,
       * whose result is returned.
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
      
      private static class Proxy implements Variables {
         
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.Variables";
         }
         
         /**
          * Returns the remote binder held by this Proxy rather than the Proxy itself.
          */
         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
