package cn.norvavio.moffice.service.doc.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a document body. It has no methods: it is handed across as a binder, and
 * only the descriptor query is served.
 */
public interface Body extends IInterface {
   public static abstract class BodyStub extends Binder implements Body {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.b.Body";

      public BodyStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static Body asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof Body ? (Body) localInterface : new BodyProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class BodyProxy implements Body {
         private IBinder mRemote;

         BodyProxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }
      }
   }
}
