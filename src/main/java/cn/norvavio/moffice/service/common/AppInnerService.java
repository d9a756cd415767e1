/*
 * Lets a caller register and unregister PptOem, SpreadsheetService, DocService and PdfService
 * listeners on a service that may live in another process. The nested stub decodes eight
 * transaction codes on the serving side and calls the matching abstract overload; asInterface
 * gives callers either that local stub or a private proxy that writes the interface token and the
 * listener's binder, makes a blocking transact and rethrows any remote exception. Both sides
 * depend on the shared descriptor and on each overload keeping its transaction code.
 */
package cn.norvavio.moffice.service.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.norvavio.moffice.service.doc.oem.DocService;
import cn.norvavio.moffice.service.pdf.oem.PdfService;
import cn.norvavio.moffice.service.ppt.oem.PptOem;
import cn.norvavio.moffice.service.spreadsheet.oem.SpreadsheetService;

/**
 * Overloads are resolved at compile time from the listener's static type, which is what selects
 * the transaction code the proxy sends.
 */
public interface AppInnerService extends IInterface {
    public void registerListener(PptOem listener) throws RemoteException;
    public void unregisterListener(PptOem listener) throws RemoteException;

    public void registerListener(SpreadsheetService listener) throws RemoteException;
    public void unregisterListener(SpreadsheetService listener) throws RemoteException;

    public void registerListener(DocService listener) throws RemoteException;
    public void unregisterListener(DocService listener) throws RemoteException;

    public void registerListener(PdfService listener) throws RemoteException;
    public void unregisterListener(PdfService listener) throws RemoteException;

    /**
     * Serving side: a subclass implements the eight listener methods, and onTransact routes each
     * incoming code to one of them.
     */
    abstract class AppInnerServiceStub extends Binder implements AppInnerService {

        /**
         * Written first by every proxy call and checked by enforceInterface in every stub case, so
         * both ends must carry the identical string.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.common.oem.AppInnerService";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION; First to Fourth pair with the
         * PptOem, SpreadsheetService, DocService and PdfService overloads, and stub and proxy
         * share these constants, so both must agree on every number.
         */
        static final int TRANSACTION_registerFirst = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterFirst = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerSecond = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterSecond = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_registerThird = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregisterThird = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_registerFourth = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_unregisterFourth = IBinder.FIRST_CALL_TRANSACTION + 7;

        /**
         * Attaching under DESCRIPTOR is what lets queryLocalInterface in asInterface return this
         * object directly when caller and service share a process.
         */
        public AppInnerServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder owned by this process gives the local object with no
         * marshalling, and any other binder is wrapped in a new proxy.
         */
        public static AppInnerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AppInnerService) {
                return (AppInnerService) iin;
            }
            return new AppInnerServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries without reading data or touching any listener.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerFirst:
                    // Rejects a parcel whose token is not DESCRIPTOR before anything else is read
                    // from it.
                    data.enforceInterface(DESCRIPTOR);
                    PptOem pptService = PptOem.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(pptService);
                    // Written even though the method returns nothing, because each proxy call
                    // reads this header with readException.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterFirst:
                    data.enforceInterface(DESCRIPTOR);
                    PptOem removedPptService = PptOem.Stub.asInterface(data.readStrongBinder());
                    this.unregisterListener(removedPptService);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerSecond:
                    data.enforceInterface(DESCRIPTOR);
                    // Same shape as the PptOem case, with the binder rebuilt as a
                    // SpreadsheetService.
                    SpreadsheetService spreadsheetService = SpreadsheetService.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(spreadsheetService);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterSecond:
                    data.enforceInterface(DESCRIPTOR);
                    SpreadsheetService removedSpreadsheetService = SpreadsheetService.Stub.asInterface(data.readStrongBinder());
                    this.unregisterListener(removedSpreadsheetService);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerThird:
                    data.enforceInterface(DESCRIPTOR);
                    // Same shape again, with the binder rebuilt as a DocService.
                    DocService docService = DocService.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(docService);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterThird:
                    data.enforceInterface(DESCRIPTOR);
                    DocService removedDocService = DocService.Stub.asInterface(data.readStrongBinder());
                    this.unregisterListener(removedDocService);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerFourth:
                    data.enforceInterface(DESCRIPTOR);
                    // Same shape again, with the binder rebuilt as a PdfService.
                    PdfService pdfService = PdfService.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(pdfService);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterFourth:
                    data.enforceInterface(DESCRIPTOR);
                    PdfService removedPdfService = PdfService.Stub.asInterface(data.readStrongBinder());
                    this.unregisterListener(removedPdfService);
                    reply.writeNoException();
                    return true;
            }
            // Any other code is passed to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service lives elsewhere; each method writes the token and the
         * listener's binder, sends a blocking call, rethrows any exception the remote side
         * reported and recycles both parcels.
         */
        private static class AppInnerServiceProxy implements AppInnerService {

            private IBinder remote;

            AppInnerServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so handing this object on
                // passes the service's own reference.
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerListener(PptOem listener) throws RemoteException {
                // Parcels come from a pool through obtain, which is why the finally block recycles
                // them on every path.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder instead of failing here.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Flags of 0 make the call synchronous, so this returns only after the stub's
                    // registerFirst case has run.
                    remote.transact(AppInnerServiceStub.TRANSACTION_registerFirst, data, reply, 0);
                    // Rethrows any exception the stub side recorded in place of the no-exception
                    // header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(PptOem listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Differs from registration only in the code, which the stub maps to
                    // unregisterListener.
                    remote.transact(AppInnerServiceStub.TRANSACTION_unregisterFirst, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(SpreadsheetService listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // registerSecond carries the SpreadsheetService overload.
                    remote.transact(AppInnerServiceStub.TRANSACTION_registerSecond, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(SpreadsheetService listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    remote.transact(AppInnerServiceStub.TRANSACTION_unregisterSecond, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(DocService listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // registerThird carries the DocService overload.
                    remote.transact(AppInnerServiceStub.TRANSACTION_registerThird, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(DocService listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    remote.transact(AppInnerServiceStub.TRANSACTION_unregisterThird, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(PdfService listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // registerFourth carries the PdfService overload.
                    remote.transact(AppInnerServiceStub.TRANSACTION_registerFourth, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(PdfService listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Last of the eight codes, matching the unregisterFourth case in onTransact.
                    remote.transact(AppInnerServiceStub.TRANSACTION_unregisterFourth, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
