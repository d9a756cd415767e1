/*
 * Defines a Binder interface for reading a shape group over IPC: a first item, a range and a
 * sub-group by index, two long values and a Variant. Callers get an instance through
 * Stub.asInterface, which in another process is a Proxy. Each Proxy method writes the interface
 * token and any index into a Parcel, transacts with a fixed code and reads the reply.
 * Stub.onTransact matches the same code, checks the token, calls the concrete method and writes
 * the result back. Both sides must write and read fields in the same order. Object results travel
 * as binders rather than as copies.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.norvavio.moffice.service.Variant;

public interface GroupShapes extends IInterface {
   ShapeItem getFirstItem() throws RemoteException;

   /**
    * The index reaches the implementation unchanged; this file applies no bounds check, so what an
    * out-of-range index returns depends on the implementation.
    */
   ShapeRange getItem(int index) throws RemoteException;

   long getCount() throws RemoteException;

   ShapeGroup getSubGroup(int index) throws RemoteException;

   long getLength() throws RemoteException;

   /**
    * May be null; a null result crosses as a lone 0 flag with no Variant after it.
    */
   Variant getValue() throws RemoteException;

   public static abstract class Stub extends Binder implements GroupShapes {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.GroupShapes";
      /**
       * The switch and the Proxy both use these constants, so a value edited here changes both
       * sides at once.
       */
      static final int TRANSACTION_getFirstItem = 1;
      static final int TRANSACTION_getCount = 2;
      static final int TRANSACTION_getLength = 3;
      static final int TRANSACTION_getValue = 4;
      /**
       * These codes do not follow the order of the method declarations above, so a new method
       * needs an unused number, not its position in the list.
       */
      static final int TRANSACTION_getItem = 5;
      static final int TRANSACTION_getSubGroup = 6;

      /**
       * Registering under the descriptor lets asInterface return this object directly to callers
       * in the same process.
       */
      public Stub() {
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.GroupShapes");
      }

      /**
       * Returns null for a null binder and the local Stub when queryLocalInterface finds one. Any
       * other binder gets a new Proxy, so calls from another process go through Parcels.
       */
      public static GroupShapes asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("cn.norvavio.moffice.service.doc.GroupShapes");
            return localInterface != null && localInterface instanceof GroupShapes ? (GroupShapes)localInterface : new GroupShapes.Stub.Proxy(binder);
         }
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      /**
       * Each case checks the token, reads its arguments, calls the method, writes a no-exception
       * header and only then the result, and the Proxy reads in that same order. For example,
       * getCount arrives as code 2: the stub writes the header, then the long, and Proxy.getCount
       * reads the header, then the long.
       */
      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled;
         ShapeItem firstItem;
         long longValue;
         Variant variant;
         ShapeRange item;
         ShapeGroup subGroup;
         switch(code) {
         case TRANSACTION_getFirstItem:
            // enforceInterface throws when the token differs from the one written by
            // writeInterfaceToken, so a parcel meant for another interface that reuses code 1 is
            // rejected before any method runs.
            data.enforceInterface("cn.norvavio.moffice.service.doc.GroupShapes");
            firstItem = this.getFirstItem();
            // The header comes before the payload because the Proxy calls readException before it
            // reads the result.
            reply.writeNoException();
            IBinder firstItemBinder;
            // A null item is still written, as a null binder, so the reply has the same layout
            // either way.
            if (firstItem != null) {
               firstItemBinder = firstItem.asBinder();
            } else {
               firstItemBinder = null;
            }

            reply.writeStrongBinder(firstItemBinder);
            handled = true;
            break;
         case TRANSACTION_getCount:
            data.enforceInterface("cn.norvavio.moffice.service.doc.GroupShapes");
            longValue = this.getCount();
            reply.writeNoException();
            reply.writeLong(longValue);
            handled = true;
            break;
         case TRANSACTION_getLength:
            data.enforceInterface("cn.norvavio.moffice.service.doc.GroupShapes");
            longValue = this.getLength();
            reply.writeNoException();
            reply.writeLong(longValue);
            handled = true;
            break;
         case TRANSACTION_getValue:
            data.enforceInterface("cn.norvavio.moffice.service.doc.GroupShapes");
            variant = this.getValue();
            reply.writeNoException();
            // The int flag tells the Proxy whether a Variant follows. Flag value 1 passed to
            // writeToParcel marks the object as a return value.
            if (variant != null) {
               reply.writeInt(1);
               variant.writeToParcel(reply, 1);
            } else {
               reply.writeInt(0);
            }

            handled = true;
            break;
         case TRANSACTION_getItem:
            data.enforceInterface("cn.norvavio.moffice.service.doc.GroupShapes");
            // This readInt consumes the index the Proxy wrote right after the token, so the two
            // must stay in this order.
            item = this.getItem(data.readInt());
            reply.writeNoException();
            IBinder itemBinder;
            if (item != null) {
               itemBinder = item.asBinder();
            } else {
               itemBinder = null;
            }

            reply.writeStrongBinder(itemBinder);
            handled = true;
            break;
         case TRANSACTION_getSubGroup:
            data.enforceInterface("cn.norvavio.moffice.service.doc.GroupShapes");
            subGroup = this.getSubGroup(data.readInt());
            reply.writeNoException();
            IBinder subGroupBinder;
            if (subGroup != null) {
               subGroupBinder = subGroup.asBinder();
            } else {
               subGroupBinder = null;
            }

            reply.writeStrongBinder(subGroupBinder);
            handled = true;
            break;
         // Replies with the descriptor so a peer can check which interface this binder serves.
         case IBinder.INTERFACE_TRANSACTION:
            reply.writeString("cn.norvavio.moffice.service.doc.GroupShapes");
            handled = true;
            break;
         // Codes not listed here fall through to Binder.onTransact.
         default:
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      /**
       * Each method obtains a request Parcel and a reply Parcel and recycles both in finally, even
       * when transact or readException throws.
       */
      private static class Proxy implements GroupShapes {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.GroupShapes";
         }

         @Override
         public ShapeItem getFirstItem() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            ShapeItem result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.GroupShapes");
               // Flag 0 makes the call wait until the stub has written its reply.
               this.mRemote.transact(TRANSACTION_getFirstItem, data, reply, 0);
               // Rethrows any exception the remote side recorded, before the result is read.
               reply.readException();
               // The result is an interface over the returned binder, so later calls on it also go
               // across the process boundary.
               result = ShapeItem.ShapeItemStub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public long getCount() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.GroupShapes");
               this.mRemote.transact(TRANSACTION_getCount, data, reply, 0);
               reply.readException();
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public long getLength() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.GroupShapes");
               this.mRemote.transact(TRANSACTION_getLength, data, reply, 0);
               reply.readException();
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public Variant getValue() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Variant result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.GroupShapes");
               this.mRemote.transact(TRANSACTION_getValue, data, reply, 0);
               reply.readException();
               // Reads the presence flag the stub wrote: any nonzero value means a Variant
               // follows, and 0 means the result is null.
               if (0 != reply.readInt()) {
                  result = Variant.CREATOR.createFromParcel(reply);
                  // Returning inside try still runs finally, so the parcels are recycled only
                  // after createFromParcel has read them.
                  return result;
               }

               result = null;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public ShapeRange getItem(int index) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            ShapeRange result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.GroupShapes");
               // The index goes after the token, the order in which the stub reads them.
               data.writeInt(index);
               this.mRemote.transact(TRANSACTION_getItem, data, reply, 0);
               reply.readException();
               result = ShapeRange.Stub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public ShapeGroup getSubGroup(int index) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            ShapeGroup result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.GroupShapes");
               data.writeInt(index);
               this.mRemote.transact(TRANSACTION_getSubGroup, data, reply, 0);
               reply.readException();
               result = ShapeGroup.Stub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }
}
