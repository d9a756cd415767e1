/*
 * Declares a Binder interface with no methods beyond asBinder. Stub therefore answers only the
 * descriptor query, and Proxy only wraps a remote binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TextEffectFormat extends IInterface {
   
   public static abstract class Stub extends Binder implements TextEffectFormat {
      
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TextEffectFormat";
      
      public Stub() {
         attachInterface(this, DESCRIPTOR);
      }
      
      /**
       * Returns null for null, the local object when queryLocalInterface finds one implementing
       * TextEffectFormat, and otherwise a Proxy around the binder.
       */
      public static TextEffectFormat asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin !=  null && iin instanceof TextEffectFormat? (TextEffectFormat)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * Only INTERFACE_TRANSACTION is answered, with the descriptor; every other code goes to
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
      
      private static class Proxy implements TextEffectFormat {
         
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.TextEffectFormat";
         }
         
         /**
          * Hands back the wrapped remote binder, not the Proxy itself.
          */
         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
