package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a style. It has no methods: it is handed across as a binder, and only the
 * descriptor query is served.
 */
public interface Style extends IInterface {
   public static abstract class StyleStub extends Binder implements Style {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Style";

      public StyleStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static Style asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof Style ? (Style) localInterface : new StyleProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class StyleProxy implements Style {
         private IBinder mRemote;

         StyleProxy(IBinder remote) {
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
