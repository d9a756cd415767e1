package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a group of shapes. It has no methods: it is handed across as a binder, and
 * only the descriptor query is served.
 */
public interface ShapeGroup extends IInterface {
   public static abstract class Stub extends Binder implements ShapeGroup {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.ShapeGroup";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static ShapeGroup asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof ShapeGroup ? (ShapeGroup) localInterface : new Proxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements ShapeGroup {
         private IBinder mRemote;

         Proxy(IBinder remote) {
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
