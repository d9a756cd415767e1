/*
 * Lets a client fetch the PptOem, SpreadsheetService, DocService and PdfService objects from a
 * service that may live in another process. The nested stub answers four getter codes, and
 * asInterface hands callers that local stub or a private proxy; each proxy getter sends just the
 * interface token, blocks on transact, rethrows any remote exception and rebuilds the returned
 * strong binder with the service type's Stub.asInterface. Unlike the listener interface alongside
 * it, data travels only in the reply.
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
 * Interface handing out the services for each document type.
 */
public interface AppService extends IInterface {
    public PptOem getPptService() throws RemoteException;

    public SpreadsheetService getSpreadsheetService() throws RemoteException;

    public DocService getDocService() throws RemoteException;

    public PdfService getPdfService() throws RemoteException;

    abstract class AppServiceStub extends Binder implements AppService {

        /**
         * Written first by each proxy call and checked by enforceInterface in each stub case, so
         * both must hold the same string.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.common.oem.AppService";

        /**
         * Consecutive from FIRST_CALL_TRANSACTION in declaration order; stub and proxy read these
         * same constants.
         */
        static final int TRANSACTION_getPptService = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getSpreadsheetService = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDocService = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPdfService = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Attaching under DESCRIPTOR lets queryLocalInterface in asInterface find this object when
         * the caller shares its process.
         */
        public AppServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder owned by this process gives the stub itself, and
         * anything else a new proxy.
         */
        public static AppService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AppService) {
                return (AppService) iin;
            }
            return new AppServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getPptService:
                    data.enforceInterface(DESCRIPTOR);
                    PptOem pptService = getPptService();
                    // The no-exception header goes before the binder because the proxy reads them
                    // in that order.
                    reply.writeNoException();
                    // A null service is written as a null binder rather than failing.
                    reply.writeStrongBinder((pptService != null) ? pptService.asBinder() : null);
                    return true;
                case TRANSACTION_getSpreadsheetService:
                    data.enforceInterface(DESCRIPTOR);
                    SpreadsheetService spreadsheetService = getSpreadsheetService();
                    reply.writeNoException();
                    reply.writeStrongBinder((spreadsheetService != null) ? spreadsheetService.asBinder() : null);
                    return true;
                case TRANSACTION_getDocService:
                    data.enforceInterface(DESCRIPTOR);
                    DocService docService = getDocService();
                    reply.writeNoException();
                    reply.writeStrongBinder((docService != null) ? docService.asBinder() : null);
                    return true;
                case TRANSACTION_getPdfService:
                    data.enforceInterface(DESCRIPTOR);
                    PdfService pdfService = getPdfService();
                    reply.writeNoException();
                    reply.writeStrongBinder((pdfService != null) ? pdfService.asBinder() : null);
                    return true;
            }
            // Any other code is passed to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class AppServiceProxy implements AppService {

            private IBinder remote;

            AppServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so passing this object on forwards the
                // service's reference.
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public PptOem getPptService() throws RemoteException {
                // Parcels come from a pool through obtain and are recycled in finally on every
                // path, including a failed transact.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; flags of 0 make the call wait for the reply.
                    remote.transact(AppServiceStub.TRANSACTION_getPptService, data, reply, 0);
                    reply.readException();
                    // Read after readException, matching the order in which the stub wrote the
                    // header and the binder.
                    return PptOem.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // Runs after the return value has been read, so recycling the reply cannot
                    // lose the binder.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SpreadsheetService getSpreadsheetService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(AppServiceStub.TRANSACTION_getSpreadsheetService, data, reply, 0);
                    reply.readException();
                    return SpreadsheetService.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DocService getDocService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(AppServiceStub.TRANSACTION_getDocService, data, reply, 0);
                    reply.readException();
                    return DocService.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public PdfService getPdfService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(AppServiceStub.TRANSACTION_getPdfService, data, reply, 0);
                    reply.readException();
                    return PdfService.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
