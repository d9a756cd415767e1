/*
 * Defines a bookmark object that can be called across processes over Android Binder. Stub receives
 * numbered transactions and runs the matching method of a local implementation, while Proxy turns
 * each method call into a transaction on a remote IBinder. A call starts in Proxy, which writes
 * the interface token into a data Parcel and transacts with a code. It ends in Stub.onTransact,
 * which checks the token, runs the method, and writes a no-exception marker followed by any
 * result. Both sides must agree on the transaction codes, the descriptor string, and the order in
 * which reply values are written and read.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method throws RemoteException because a caller may hold a Proxy, and a Proxy call fails
 * when the transaction cannot reach the remote side.
 */
public interface Bookmark extends IInterface {
   
   void activate() throws RemoteException;
   
   void delete() throws RemoteException;
   
   int getEnd() throws RemoteException;
   
   String getName() throws RemoteException;
   
   /**
    * Across processes the returned Range travels as its IBinder: Stub writes it and Proxy turns it
    * back into a Range.
    */
   Range getRange() throws RemoteException;
   
   int getStart() throws RemoteException;
   
   String getText() throws RemoteException;
   
   boolean isEmpty() throws RemoteException;
   
   boolean isValid() throws RemoteException;
   
   void select() throws RemoteException;
   
   public static abstract class Stub extends Binder implements Bookmark {
      
      /**
       * Identifies this interface on both sides. It is attached to the local object for
       * queryLocalInterface, sent back for INTERFACE_TRANSACTION, and compared by enforceInterface
       * against the token each Proxy call writes first.
       */
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Bookmark";
      /**
       * Transaction codes shared by Stub and Proxy. They cover 1 to 10 once each, in an order that
       * differs from the method declarations, and changing one side without the other routes calls
       * to the wrong method.
       */
      static final int TRANSACTION_activate = 3;
      static final int TRANSACTION_delete = 1;
      static final int TRANSACTION_getEnd = 9;
      static final int TRANSACTION_getName = 7;
      static final int TRANSACTION_getRange = 8;
      static final int TRANSACTION_getStart = 6;
      static final int TRANSACTION_getText = 10;
      static final int TRANSACTION_isEmpty = 4;
      static final int TRANSACTION_isValid = 5;
      static final int TRANSACTION_select = 2;
      
      public Stub() {
         // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
         // asInterface in the same process returns it directly instead of wrapping it in a Proxy.
         attachInterface(this, DESCRIPTOR);
      }
      
      /**
       * Returns null for a null binder. It returns the local Bookmark when the binder lives in
       * this process and implements the interface, and otherwise a new Proxy that forwards each
       * call through transact.
       */
      public static Bookmark asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof Bookmark? (Bookmark)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * Each handled case checks the interface token, calls the local method, writes the
       * no-exception marker and then any result, and returns true. Codes not listed go to Binder's
       * default handling, whose answer is returned as is.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean _result;
         switch(code) {
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            _result = true;
            break;
         case TRANSACTION_delete:
            // enforceInterface throws SecurityException, before the method runs, when the parcel's
            // leading token differs from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            this.delete();
            // The marker must come before any result because Proxy calls readException before
            // reading a value.
            reply.writeNoException();
            _result = true;
            break;
         case TRANSACTION_select:
            data.enforceInterface(DESCRIPTOR);
            this.select();
            reply.writeNoException();
            _result = true;
            break;
         case TRANSACTION_activate:
            data.enforceInterface(DESCRIPTOR);
            this.activate();
            reply.writeNoException();
            _result = true;
            break;
         case TRANSACTION_isEmpty:
            data.enforceInterface(DESCRIPTOR);
            boolean empty = this.isEmpty();
            reply.writeNoException();
            // Booleans cross as an int, 1 for true and 0 for false, and Proxy maps any nonzero int
            // back to true.
            byte emptyFlag;
            if(empty) {
               emptyFlag = 1;
            } else {
               emptyFlag = 0;
            }
            
            reply.writeInt(emptyFlag);
            _result = true;
            break;
         case TRANSACTION_isValid:
            data.enforceInterface(DESCRIPTOR);
            boolean valid = this.isValid();
            reply.writeNoException();
            byte validFlag;
            if(valid) {
               validFlag = 1;
            } else {
               validFlag = 0;
            }
            
            reply.writeInt(validFlag);
            _result = true;
            break;
         case TRANSACTION_getStart:
            data.enforceInterface(DESCRIPTOR);
            int start = this.getStart();
            reply.writeNoException();
            reply.writeInt(start);
            _result = true;
            break;
         case TRANSACTION_getName:
            data.enforceInterface(DESCRIPTOR);
            String name = this.getName();
            reply.writeNoException();
            reply.writeString(name);
            _result = true;
            break;
         case TRANSACTION_getRange:
            data.enforceInterface(DESCRIPTOR);
            Range range = this.getRange();
            reply.writeNoException();
            // A null Range is sent as a null binder so that asBinder is never called on null;
            // otherwise the Range's own binder is written.
            IBinder rangeBinder = null;
            if(range != null) {
               rangeBinder = range.asBinder();
            }
            
            reply.writeStrongBinder(rangeBinder);
            _result = true;
            break;
         case TRANSACTION_getEnd:
            data.enforceInterface(DESCRIPTOR);
            int end = this.getEnd();
            reply.writeNoException();
            reply.writeInt(end);
            _result = true;
            break;
         case TRANSACTION_getText:
            data.enforceInterface(DESCRIPTOR);
            String text = this.getText();
            reply.writeNoException();
            reply.writeString(text);
            _result = true;
            break;
         default:
            _result = super.onTransact(code, data, reply, flags);
         }
         
         return _result;
      }
      
      /**
       * Client side used when asInterface finds no local object: it holds the remote binder and
       * builds one request Parcel and one reply Parcel per call.
       */
      private static class Proxy implements Bookmark {
         
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public void activate() throws RemoteException {
            // Parcels are taken from a shared pool and recycled in finally, so they go back even
            // when transact or readException throws.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               // This token must equal the Stub's DESCRIPTOR, or enforceInterface on the other
               // side refuses the call.
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               // Flags 0 makes this a two-way call that waits until the Stub has filled the reply
               // Parcel.
               this.remote.transact(Stub.TRANSACTION_activate, _data, _reply, 0);
               // Rethrows here any exception the Stub wrote into the reply; when there is none, it
               // only consumes the marker.
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
         
         /**
          * Returns the remote binder rather than this wrapper, so a Proxy passed onward carries
          * the original object's reference.
          */
         public IBinder asBinder() {
            return this.remote;
         }
         
         public void delete() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
         
         public int getEnd() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            int _result;
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_getEnd, _data, _reply, 0);
               _reply.readException();
               // The int is read only after readException, matching the Stub's order of marker
               // then value.
               _result = _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            
            return _result;
         }
         
         /**
          * Reports the same string as DESCRIPTOR; neither Bookmark nor IInterface declares this
          * method.
          */
         public String getInterfaceDescriptor() {
            return "cn.norvavio.moffice.service.doc.Bookmark";
         }
         
         public String getName() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String _result;
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_getName, _data, _reply, 0);
               _reply.readException();
               // A null name written by the Stub is read back here as null.
               _result = _reply.readString();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            
            return _result;
         }
         
         public Range getRange() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            Range _result;
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_getRange, _data, _reply, 0);
               _reply.readException();
               // Turns the returned binder back into a Range through Range.RangeStub.asInterface.
               _result = Range.RangeStub.asInterface(_reply.readStrongBinder());
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            
            return _result;
         }
         
         public int getStart() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            int _result;
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_getStart, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            
            return _result;
         }
         
         public String getText() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String _result;
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_getText, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readString();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            
            return _result;
         }
         
         public boolean isEmpty() throws RemoteException {
            // The result starts false and becomes true only for a nonzero reply int: a reply of 1
            // gives true and 0 gives false.
            boolean _result = false;
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_isEmpty, _data, _reply, 0);
               _reply.readException();
               if(0 != _reply.readInt()) {
                  _result = true;
               }
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            
            return _result;
         }
         
         public boolean isValid() throws RemoteException {
            // Same decoding as isEmpty: the Stub sends validFlag as 1 or 0, and any nonzero int is
            // taken as true.
            boolean _result = false;
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_isValid, _data, _reply, 0);
               _reply.readException();
               if(0 != _reply.readInt()) {
                  _result = true;
               }
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            
            return _result;
         }
         
         /**
          * Like activate and delete, this sends no arguments and reads back only the exception
          * marker.
          */
         public void select() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Bookmark");
               this.remote.transact(Stub.TRANSACTION_select, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
      }
   }
}
