package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a character style. It has no methods: it is handed across as a binder, and
 * only the descriptor query is served.
 */
public interface CharacterStyle extends IInterface {
   public static abstract class CharacterStyleStub extends Binder implements CharacterStyle {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.CharacterStyle";

      public CharacterStyleStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static CharacterStyle asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof CharacterStyle ? (CharacterStyle) localInterface : new CharacterStyleProxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class CharacterStyleProxy implements CharacterStyle {
         private IBinder mRemote;

         CharacterStyleProxy(IBinder remote) {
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
