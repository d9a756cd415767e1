/*
 * Provides the Binder stub and proxy for a ReadabilityStatistics object, an interface with no
 * calls, so references to it can travel over Binder and be rebuilt on the other side. asInterface
 * yields the registered local stub when present and otherwise a proxy around the binder, and the
 * stub itself answers only the descriptor query.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReadabilityStatistics extends IInterface {
   abstract class ReadabilityStatisticsStub extends Binder implements ReadabilityStatistics {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.ReadabilityStatistics";

      public ReadabilityStatisticsStub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.ReadabilityStatistics");
      }

      public static ReadabilityStatistics asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.ReadabilityStatistics");
            return local != null && local instanceof ReadabilityStatistics ? (ReadabilityStatistics)local : new ReadabilityStatisticsStub.ReadabilityStatisticsProxy(obj);
         }
      }

      /**
       * The stub is its own binder, so sending it writes this object, and a receiver in the same
       * process resolves it back to this stub.
       */
      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled;
         // 1598968902 is the interface transaction that reports the descriptor
         if (code != IBinder.INTERFACE_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
         } else {
            handled = true;
            reply.writeString("cn.norvavio.moffice.service.doc.ReadabilityStatistics");
         }

         return handled;
      }

      private static class ReadabilityStatisticsProxy implements ReadabilityStatistics {
         private IBinder mRemote;

         ReadabilityStatisticsProxy(IBinder remote) {
            this.mRemote = remote;
         }

         /**
          * Returns the wrapped remote binder, not the proxy, so forwarding it keeps pointing at
          * the original object.
          */
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.ReadabilityStatistics";
         }
      }
   }
}
