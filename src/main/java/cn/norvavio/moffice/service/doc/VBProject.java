/*
 * Declares a Binder interface that carries no methods, only its descriptor. Stub answers the
 * descriptor query, and Proxy holds a remote IBinder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VBProject extends IInterface {
   
   public static abstract class Stub extends Binder implements VBProject {
      
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.VBProject";
      
      public Stub() {
         attachInterface(this, DESCRIPTOR);
      }
      
      /**
       * Returns null for null, the same-process VBProject when queryLocalInterface finds it, and a
       * new Proxy for any other binder.
       */
      public static VBProject asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin !=  null && iin instanceof VBProject ? (VBProject)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * INTERFACE_TRANSACTION gets the descriptor, and all other codes are left to Binder's
       * default onTransact.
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
      
      private static class Proxy implements VBProject {
         
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.VBProject";
         }
         
         /**
          * Gives back the wrapped remote binder instead of the Proxy.
          */
         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
