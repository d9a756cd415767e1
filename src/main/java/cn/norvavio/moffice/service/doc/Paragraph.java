package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a paragraph. It has no methods: it is handed across as a binder, and only
 * the descriptor query is served.
 */
public interface Paragraph extends IInterface {
   public static abstract class ParagraphStub extends Binder implements Paragraph {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Paragraph";

      public ParagraphStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static Paragraph asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof Paragraph ? (Paragraph) localInterface : new ParagraphProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class ParagraphProxy implements Paragraph {
         private IBinder mRemote;

         ParagraphProxy(IBinder remote) {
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
