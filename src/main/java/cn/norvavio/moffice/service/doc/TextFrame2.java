/*
 * Declares a Binder interface whose only member is asBinder: Stub replies only to the descriptor
 * query, and Proxy simply holds a remote IBinder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TextFrame2 extends IInterface {
   
   public static abstract class Stub extends Binder implements TextFrame2 {
      
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.TextFrame2";
      
      public Stub() {
         // Attaching under DESCRIPTOR is what lets asInterface return this object unwrapped when
         // the caller is in the same process.
         attachInterface(this, DESCRIPTOR);
      }
      
      /**
       * Null maps to null, and a local TextFrame2 found through queryLocalInterface is returned as
       * is. Any other binder is wrapped in a new Proxy.
       */
      public static TextFrame2 asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof TextFrame2? (TextFrame2)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * No method transactions exist, so the descriptor query is the only code handled here; all
       * others fall through to Binder.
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
      
      private static class Proxy implements TextFrame2 {
         
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.TextFrame2";
         }
         
         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
