package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a document section. It has no methods: it is handed across as a binder, and
 * only the descriptor query is served.
 */
public interface Section extends IInterface {
   public static abstract class SectionStub extends Binder implements Section {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Section";

      public SectionStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static Section asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof Section ? (Section) localInterface : new SectionProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class SectionProxy implements Section {
         private IBinder mRemote;

         SectionProxy(IBinder remote) {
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
