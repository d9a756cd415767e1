package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for one shape. It has no methods: it is handed across as a binder, and only the
 * descriptor query is served.
 */
public interface ShapeItem extends IInterface {
   public static abstract class ShapeItemStub extends Binder implements ShapeItem {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.ShapeItem";

      public ShapeItemStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static ShapeItem asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof ShapeItem ? (ShapeItem) localInterface : new ShapeItemProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class ShapeItemProxy implements ShapeItem {
         private IBinder mRemote;

         ShapeItemProxy(IBinder remote) {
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
