/*
 * Exposes a paragraph collection across Android Binder IPC. Callers get a Paragraphs from
 * asInterface, which returns the in-process stub itself or wraps a remote binder in
 * ParagraphsProxy. The proxy writes the interface token and any argument into a Parcel, sends it
 * with a numeric transaction code and reads the reply, while ParagraphsStub.onTransact decodes the
 * same code, calls the concrete implementation and writes the result back. Object results travel
 * as binders and are rewrapped by the matching type's asInterface on the receiving side, so a null
 * result stays null end to end.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Paragraphs extends IInterface {
   int count() throws RemoteException;

   Paragraph getParagraph(int i) throws RemoteException;

   CharacterStyle getParagraphList() throws RemoteException;

   abstract class ParagraphsStub extends Binder implements Paragraphs {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Paragraphs";
      /**
       * Proxy and stub both dispatch on these numbers, so each method must keep the same code on
       * both sides.
       */
      static final int TRANSACTION_count = 1;
      static final int TRANSACTION_getParagraph = 2;
      static final int TRANSACTION_getParagraphList = 3;

      public ParagraphsStub() {
         // Registering this object under the descriptor is what lets queryLocalInterface in
         // asInterface find it for callers in the same process.
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.Paragraphs");
      }

      public static Paragraphs asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.Paragraphs");
            // A same-process binder yields the implementation itself, so calls skip parceling; any
            // other binder, including one whose local interface is of another type, gets a proxy
            // that marshals each call.
            return local != null && local instanceof Paragraphs ? (Paragraphs)local : new ParagraphsStub.ParagraphsProxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled = true;
         switch(code) {
            case TRANSACTION_count:
               // Throws if the caller's token does not match this descriptor, before any argument
               // is read.
               data.enforceInterface("cn.norvavio.moffice.service.doc.Paragraphs");
               int count = this.count();
               reply.writeNoException();
               reply.writeInt(count);
               break;
            case TRANSACTION_getParagraph:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Paragraphs");
               // Arguments are read in the order the proxy wrote them after the token, here the
               // single index.
               int index = data.readInt();
               Paragraph paragraph = this.getParagraph(index);
               reply.writeNoException();
               IBinder paragraphBinder;
               // A null paragraph is sent as a null binder, which the proxy's asInterface turns
               // back into null.
               if (paragraph != null) {
                  paragraphBinder = paragraph.asBinder();
               } else {
                  paragraphBinder = null;
               }

               reply.writeStrongBinder(paragraphBinder);
               break;
            case TRANSACTION_getParagraphList:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Paragraphs");
               CharacterStyle list = this.getParagraphList();
               reply.writeNoException();
               IBinder listBinder;
               if (list != null) {
                  listBinder = list.asBinder();
               } else {
                  listBinder = null;
               }

               reply.writeStrongBinder(listBinder);
               break;
            case IBinder.INTERFACE_TRANSACTION:
               // interface transaction: report the descriptor
               reply.writeString("cn.norvavio.moffice.service.doc.Paragraphs");
               break;
            default:
               handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class ParagraphsProxy implements Paragraphs {
         /**
          * Binder of the remote object; every call transacts on it and asBinder returns it, so
          * passing the proxy on sends the original binder rather than a new wrapper.
          */
         private IBinder mRemote;

         ParagraphsProxy(IBinder remote) {
            this.mRemote = remote;
         }

         public int count() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Paragraphs");
               this.mRemote.transact(TRANSACTION_count, data, reply, 0);
               // Rethrows an exception the remote side wrote in place of the no-exception header,
               // so a failed call never reaches readInt.
               reply.readException();
               result = reply.readInt();
            } finally {
               // Both parcels go back to the pool in finally, so they are released even when
               // transact or readException throws.
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public Paragraph getParagraph(int i) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Paragraph result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Paragraphs");
               data.writeInt(i);
               this.mRemote.transact(TRANSACTION_getParagraph, data, reply, 0);
               reply.readException();
               // The returned binder is resolved through Paragraph's own asInterface, giving a
               // local object or a proxy depending on where the paragraph lives.
               result = Paragraph.ParagraphStub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public CharacterStyle getParagraphList() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            CharacterStyle result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Paragraphs");
               this.mRemote.transact(TRANSACTION_getParagraphList, data, reply, 0);
               reply.readException();
               result = CharacterStyle.CharacterStyleStub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.Paragraphs";
         }
      }
   }
}
