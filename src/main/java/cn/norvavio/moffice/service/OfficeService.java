/*
 * Carries four "open this path" calls from a client process to the office service over Binder. A
 * client turns the service's IBinder into an OfficeService with Stub.asInterface. Each call on the
 * returned Proxy writes the interface token and the path into a parcel and sends it with its
 * transaction code. In the service process, Stub.onTransact checks the token, reads the path back
 * and calls the matching method of the Stub subclass. The Proxy writes the token and then the
 * string, and onTransact reads them in that same order.
 */
package cn.norvavio.moffice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the office app's service, which a client binds to open a local file in the
 * editor for its kind. Each method is one synchronous transaction carrying the file path.
 */
public interface OfficeService extends IInterface {
   
   /** Opens a text document at path in the editor. */
   void openDocument(String path) throws RemoteException;
   
   /** Opens a spreadsheet at path in the editor. */
   void openWorkbook(String path) throws RemoteException;
   
   /** Opens a presentation at path in the editor. */
   void openPresentation(String path) throws RemoteException;
   
   /** Opens a PDF file at path in the editor. */
   void openPdf(String path) throws RemoteException;
   
   /**
    * Service side: the service subclasses Stub and implements the four open methods.
    */
   public static abstract class Stub extends Binder implements OfficeService {
      
      /**
       * Written by every proxy call and checked by onTransact, so both processes must use the same
       * string.
       */
      private static final String DESCRIPTOR = "cn.norvavio.moffice.service.OfficeService";
      /**
       * The wire contract with the other process, starting at IBinder.FIRST_CALL_TRANSACTION.
       */
      static final int TRANSACTION_openDocument = 1;
      static final int TRANSACTION_openWorkbook = 2;
      static final int TRANSACTION_openPresentation = 3;
      static final int TRANSACTION_openPdf = 4;
      
      public Stub() {
         // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the Stub
         // itself.
         attachInterface(this, DESCRIPTOR);
      }
      
      public static OfficeService asInterface(IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the service's own process the Stub comes back, and calls run directly without
            // parcels. Otherwise the lookup gives null and the binder is wrapped in a Proxy.
            return iin != null && iin instanceof OfficeService? (OfficeService)iin : new Stub.Proxy(obj);
         }
      }
      
      public IBinder asBinder() {
         return this;
      }
      
      /**
       * Runs in the service process for each incoming transaction and returns true for every code
       * it handles.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean _result;
         switch(code) {
         // Answers the descriptor query with no token check.
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            _result = true;
            break;
         case TRANSACTION_openDocument:
            // Rejects the call when the token the proxy wrote is not DESCRIPTOR. The path string
            // comes after the token in the parcel.
            data.enforceInterface(DESCRIPTOR);
            this.openDocument(data.readString());
            // Writes the reply header that the proxy's readException consumes.
            reply.writeNoException();
            _result = true;
            break;
         case TRANSACTION_openWorkbook:
            data.enforceInterface(DESCRIPTOR);
            this.openWorkbook(data.readString());
            reply.writeNoException();
            _result = true;
            break;
         case TRANSACTION_openPresentation:
            data.enforceInterface(DESCRIPTOR);
            this.openPresentation(data.readString());
            reply.writeNoException();
            _result = true;
            break;
         case TRANSACTION_openPdf:
            data.enforceInterface(DESCRIPTOR);
            this.openPdf(data.readString());
            reply.writeNoException();
            _result = true;
            break;
         default:
            // Any code not listed here goes to Binder's default handling.
            _result = super.onTransact(code, data, reply, flags);
         }
         
         return _result;
      }
      
      /**
       * Client side of the interface.
       */
      private static class Proxy implements OfficeService {
         
         /**
          * The service's binder; every call is sent through it.
          */
         private IBinder remote;
         
         Proxy(IBinder binder) {
            this.remote = binder;
         }
         
         public IBinder asBinder() {
            return this.remote;
         }
         
         public void openDocument(String path) throws RemoteException {
            // Pooled parcels; the finally block recycles both, even when transact throws.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(path);
               // Flags 0 make this a two-way call: the thread waits until the service has replied.
               this.remote.transact(Stub.TRANSACTION_openDocument, _data, _reply, 0);
               // Rethrows an exception the service side wrote into the reply; otherwise it returns
               // normally.
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
         
         /**
          * Same steps as openDocument, with the workbook transaction code.
          */
         public void openWorkbook(String path) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(path);
               this.remote.transact(Stub.TRANSACTION_openWorkbook, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
         
         /**
          * Same steps as openDocument, with the presentation transaction code.
          */
         public void openPresentation(String path) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(path);
               this.remote.transact(Stub.TRANSACTION_openPresentation, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
         
         /**
          * Same steps as openDocument, with the PDF transaction code.
          */
         public void openPdf(String path) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(path);
               this.remote.transact(Stub.TRANSACTION_openPdf, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
      }
   }
}
