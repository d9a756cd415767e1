package cn.norvavio.moffice.service.ppt.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for the presentation service. It has no methods: it is handed across as a
 * binder, and only the descriptor query is served.
 */
public interface PptOem extends IInterface {
   public static abstract class Stub extends Binder implements PptOem {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.ppt.oem.PptOem";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
       * proxy.
       */
      public static PptOem asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
         return localInterface instanceof PptOem ? (PptOem) localInterface : new Proxy(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements PptOem {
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
