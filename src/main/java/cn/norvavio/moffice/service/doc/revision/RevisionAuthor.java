package cn.norvavio.moffice.service.doc.revision;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for the author of a revision. It has no methods: it is handed across as a
 * binder, and only the descriptor query is served.
 */
public interface RevisionAuthor extends IInterface {
   public static abstract class RevisionAuthorStub extends Binder implements RevisionAuthor {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.revision.RevisionAuthor";

      public RevisionAuthorStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static RevisionAuthor asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof RevisionAuthor ? (RevisionAuthor) localInterface : new RevisionAuthorProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class RevisionAuthorProxy implements RevisionAuthor {
         private IBinder mRemote;

         RevisionAuthorProxy(IBinder remote) {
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
