package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a text range of a document. It has no methods: it is handed across as a
 * binder, and only the descriptor query is served.
 */
public interface Range extends IInterface {
   public static abstract class RangeStub extends Binder implements Range {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Range";

      public RangeStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static Range asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof Range ? (Range) localInterface : new RangeProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class RangeProxy implements Range {
         private IBinder mRemote;

         RangeProxy(IBinder remote) {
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
