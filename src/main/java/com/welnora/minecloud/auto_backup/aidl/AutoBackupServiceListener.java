/*
 * Lets one process call query and onStatusChanged on an object that lives in another process. The
 * Proxy writes an interface token and the arguments into a Parcel and calls transact. The Stub's
 * onTransact checks that token, reads the arguments back in the same order, calls the local
 * implementation and writes the reply. asInterface chooses between the object itself and a Proxy.
 * Both processes must agree on the descriptor, the transaction codes and the field order in each
 * Parcel, so changing one side alone breaks the call.
 */
package com.welnora.minecloud.auto_backup.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the app hands to the backup process: query answers signing and base-URL
 * requests, onStatusChanged carries the backup state back to the app.
 */
public interface AutoBackupServiceListener extends IInterface {

    String query(int cmd, String extra) throws RemoteException;

    void onStatusChanged(BackupStatusEvent event) throws RemoteException;

    public static abstract class AutoBackupServiceListenerStub extends Binder implements AutoBackupServiceListener {
        /**
         * Written by writeInterfaceToken and checked by enforceInterface, so it must be the same
         * string in both processes or the incoming call is rejected.
         */
        private static final String DESCRIPTOR = "com.welnora.minecloud.auto_backup.aidl.AutoBackupServiceListener";
        /**
         * Codes are positional from FIRST_CALL_TRANSACTION; reordering or inserting a method
         * shifts them and makes an older peer dispatch to the wrong method.
         */
        static final int TRANSACTION_query = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public AutoBackupServiceListenerStub() {
            // attachInterface makes queryLocalInterface on this binder return this object, which
            // is what lets asInterface skip the Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
         * proxy.
         */
        public static AutoBackupServiceListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return localInterface instanceof AutoBackupServiceListener ? (AutoBackupServiceListener) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor request directly, with no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_query: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int, then the String, in the order Proxy.query wrote them.
                    String result = query(data.readInt(), data.readString());
                    // The exception header goes before the result because Proxy reads it first
                    // through readException.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int tells whether an event follows: 0 means null, and any other
                    // value means a parceled BackupStatusEvent comes next, mirroring
                    // Proxy.onStatusChanged.
                    BackupStatusEvent event = data.readInt() != 0 ? BackupStatusEvent.CREATOR.createFromParcel(data) : null;
                    onStatusChanged(event);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements AutoBackupServiceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String query(int cmd, String extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cmd);
                    data.writeString(extra);
                    // Flags 0 make this a blocking call: the thread waits until the remote
                    // onTransact has returned.
                    mRemote.transact(TRANSACTION_query, data, reply, 0);
                    // Rethrows an exception that the remote side reported through the reply, so a
                    // failure there surfaces here.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatusChanged(BackupStatusEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        // The 1 flag lets the stub tell a present event from a null one.
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onStatusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
