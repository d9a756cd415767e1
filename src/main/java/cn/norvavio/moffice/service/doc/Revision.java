/*
 * Exposes a single revision's data and an accept action across Binder. RevisionProxy turns each
 * call into a transaction that carries only the interface token, since no method takes arguments,
 * and RevisionStub.onTransact runs the matching method and writes its result. Numbers and strings
 * are written directly; RevisionAuthor and Range results travel as binders and are rewrapped by
 * their own asInterface; WdRevisionType is copied as a Parcelable behind a presence flag and
 * rebuilt through its CREATOR. Each proxy call obtains its parcels, transacts, checks for a remote
 * exception, reads the value and recycles both parcels.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import cn.norvavio.moffice.service.doc.revision.RevisionAuthor;

public interface Revision extends IInterface {
   void accept() throws RemoteException;

   RevisionAuthor getAuthor() throws RemoteException;

   String getAuthorName() throws RemoteException;

   long getDate() throws RemoteException;

   String getFormatDescription() throws RemoteException;

   Range getFormatRange() throws RemoteException;

   Range getRange() throws RemoteException;

   long getTime() throws RemoteException;

   String getText() throws RemoteException;

   WdRevisionType getType() throws RemoteException;

   abstract class RevisionStub extends Binder implements Revision {
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Revision";
      /**
       * The codes do not follow declaration order; proxy and stub look methods up by these
       * numbers, so renumbering one side alone would send calls to the wrong method.
       */
      static final int TRANSACTION_accept = 1;
      static final int TRANSACTION_getAuthor = 4;
      static final int TRANSACTION_getAuthorName = 5;
      static final int TRANSACTION_getDate = 2;
      static final int TRANSACTION_getFormatDescription = 6;
      static final int TRANSACTION_getFormatRange = 8;
      static final int TRANSACTION_getRange = 7;
      static final int TRANSACTION_getText = 3;
      static final int TRANSACTION_getTime = 9;
      static final int TRANSACTION_getType = 10;

      public RevisionStub() {
         // attachInterface lets asInterface hand this stub directly to callers in the same
         // process.
         this.attachInterface(this, "cn.norvavio.moffice.service.doc.Revision");
      }

      public static Revision asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface local = obj.queryLocalInterface("cn.norvavio.moffice.service.doc.Revision");
            // Resolves a binder to the local implementation when one is registered under this
            // descriptor, to a new RevisionProxy otherwise, and to null for null.
            return local != null && local instanceof Revision ? (Revision)local : new RevisionStub.RevisionProxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled = true;
         // Only the descriptor-query and default paths assign this before returning early; every
         // other case breaks out and returns handled, which stays true.
         boolean result;
         switch(code) {
            case TRANSACTION_accept:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               // accept has no result, so the reply carries only the no-exception header that the
               // proxy's readException checks.
               this.accept();
               reply.writeNoException();
               break;
            case TRANSACTION_getDate:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               long date = this.getDate();
               reply.writeNoException();
               // Written as a long so the proxy's readLong consumes exactly this value.
               reply.writeLong(date);
               break;
            case TRANSACTION_getText:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               String text = this.getText();
               reply.writeNoException();
               reply.writeString(text);
               break;
            case TRANSACTION_getAuthor:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               RevisionAuthor author = this.getAuthor();
               reply.writeNoException();
               IBinder authorBinder;
               // A missing author is sent as a null binder, which the proxy's asInterface turns
               // back into null.
               if (author != null) {
                  authorBinder = author.asBinder();
               } else {
                  authorBinder = null;
               }

               reply.writeStrongBinder(authorBinder);
               break;
            case TRANSACTION_getAuthorName:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               String authorName = this.getAuthorName();
               reply.writeNoException();
               reply.writeString(authorName);
               break;
            case TRANSACTION_getFormatDescription:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               String formatDescription = this.getFormatDescription();
               reply.writeNoException();
               reply.writeString(formatDescription);
               break;
            case TRANSACTION_getRange:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               Range range = this.getRange();
               reply.writeNoException();
               IBinder rangeBinder;
               if (range != null) {
                  rangeBinder = range.asBinder();
               } else {
                  rangeBinder = null;
               }

               reply.writeStrongBinder(rangeBinder);
               break;
            case TRANSACTION_getFormatRange:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               // Encoded exactly like getRange; only the method called and the transaction code
               // differ.
               Range formatRange = this.getFormatRange();
               reply.writeNoException();
               IBinder formatRangeBinder;
               if (formatRange != null) {
                  formatRangeBinder = formatRange.asBinder();
               } else {
                  formatRangeBinder = null;
               }

               reply.writeStrongBinder(formatRangeBinder);
               break;
            case TRANSACTION_getTime:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               long time = this.getTime();
               reply.writeNoException();
               reply.writeLong(time);
               break;
            case TRANSACTION_getType:
               data.enforceInterface("cn.norvavio.moffice.service.doc.Revision");
               WdRevisionType type = this.getType();
               reply.writeNoException();
               // presence flag, then the parcelable itself
               if (type != null) {
                  reply.writeInt(1);
                  // The second argument is the Parcelable return-value flag; the proxy reads the
                  // preceding int and only builds a WdRevisionType when it is non-zero, so null
                  // maps to 0 and back to null.
                  type.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               break;
            case IBinder.INTERFACE_TRANSACTION:
               // interface transaction: report the descriptor
               result = handled;
               reply.writeString("cn.norvavio.moffice.service.doc.Revision");
               return result;
            default:
               // Codes this interface does not know are left to Binder, whose answer is returned
               // unchanged.
               result = super.onTransact(code, data, reply, flags);
               return result;
         }

         result = handled;
         return result;
      }

      private static class RevisionProxy implements Revision {
         /**
          * Binder of the remote revision; each method transacts on it and asBinder returns it.
          */
         private IBinder mRemote;

         RevisionProxy(IBinder remote) {
            this.mRemote = remote;
         }

         public void accept() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               // Flags 0 make this a blocking call that returns once the stub has written its
               // reply.
               this.mRemote.transact(TRANSACTION_accept, data, reply, 0);
               // No value is read; this only rethrows a failure reported by the remote accept.
               reply.readException();
            } finally {
               // Parcels are recycled in finally so a RemoteException from transact or
               // readException does not leave them unreturned.
               reply.recycle();
               data.recycle();
            }
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public RevisionAuthor getAuthor() throws RemoteException {
            RevisionAuthor result = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getAuthor, data, reply, 0);
               reply.readException();
               // The returned binder goes through RevisionAuthor's asInterface, giving a local
               // object in process, a proxy otherwise, or null.
               result = RevisionAuthor.RevisionAuthorStub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getAuthorName() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getAuthorName, data, reply, 0);
               reply.readException();
               // A string the stub wrote as null comes back as null here.
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public long getDate() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getDate, data, reply, 0);
               reply.readException();
               // readException must consume the reply header before readLong, or the header would
               // be taken as the date.
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getFormatDescription() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getFormatDescription, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public Range getFormatRange() throws RemoteException {
            Range result = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getFormatRange, data, reply, 0);
               reply.readException();
               // getFormatRange and getRange receive the same kind of reply under different codes,
               // so both results are rebuilt through Range's asInterface.
               result = Range.RangeStub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.Revision";
         }

         public Range getRange() throws RemoteException {
            Range result = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getRange, data, reply, 0);
               reply.readException();
               result = Range.RangeStub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public long getTime() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getTime, data, reply, 0);
               reply.readException();
               // Read exactly as in getDate; only the transaction code tells the stub which value
               // to return.
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getText() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getText, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public WdRevisionType getType() throws RemoteException {
            WdRevisionType result = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Revision");
               this.mRemote.transact(TRANSACTION_getType, data, reply, 0);
               reply.readException();
               // Mirrors the stub's presence flag: 0 leaves the result null, and any other value
               // means a WdRevisionType follows in the reply.
               if (reply.readInt() != 0) {
                  // CREATOR reads the fields in the order WdRevisionType.writeToParcel wrote them,
                  // so the two must stay in step.
                  result = WdRevisionType.CREATOR.createFromParcel(reply);
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }
}
