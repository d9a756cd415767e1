/*
 * Holds the interface, its server-side stub and the client-side Proxy, which together turn each
 * method call into a numbered Binder transaction and back. The proxy writes the interface token
 * and then the arguments into a Parcel, sends it synchronously, and reads the exception header and
 * any result from the reply. The stub's onTransact checks the token, reads the arguments in the
 * same order, calls the real method and writes the reply. The two sides only work while their
 * argument order, null flags and transaction numbers match.
 */
package com.welnora.minecloud.auto_backup.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the auto-backup service, which runs in its own process. The app pushes the
 * user, the current device and the backup options through it and reads the backup state back.
 */
public interface AutoBackupService extends IInterface {

    void stopAll() throws RemoteException;

    void setDeviceBackupOption(ZQBDevAIDL dev, boolean wifiOnly, boolean charging, List<String> cameraPaths) throws RemoteException;

    void setDeviceBackup(int priority, ZQBDevAIDL dev, boolean wifiOnly, boolean charging, List<String> cameraPaths) throws RemoteException;

    void cancelBackup(String devSn) throws RemoteException;

    void setUser(ZQBUserAIDL user) throws RemoteException;

    void addBackupPath(String path, boolean wifiOnly, boolean charging, List<String> extraPath) throws RemoteException;

    boolean isEnabled(String devSn) throws RemoteException;

    /**
     * May be null. A null status crosses the process as a 0 flag with no fields.
     */
    BackupStatusEvent getBackupStatus(String devSn) throws RemoteException;

    /**
     * The listener crosses as its binder, and the receiving side wraps that binder back into an
     * AutoBackupServiceListener.
     */
    void registerListener(AutoBackupServiceListener lsn) throws RemoteException;

    void unregisterListener(AutoBackupServiceListener lsn) throws RemoteException;

    public static abstract class AutoBackupServiceStub extends Binder implements AutoBackupService {
        /**
         * Written as the interface token at the head of every request and checked by
         * enforceInterface on receipt, which throws SecurityException for a parcel with another
         * token.
         */
        private static final String DESCRIPTOR = "com.welnora.minecloud.auto_backup.aidl.AutoBackupService";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION in declaration order. The stub
         * and the proxy share these constants, and a caller in another process must agree on every
         * number.
         */
        static final int TRANSACTION_stopAll = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setDeviceBackupOption = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setDeviceBackup = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancelBackup = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setUser = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addBackupPath = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getBackupStatus = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 9;

        public AutoBackupServiceStub() {
            // Registers this object under the descriptor, so queryLocalInterface, and thus
            // asInterface, returns it directly in the same process without parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A local binder returns its own object; a remote one is wrapped in a
         * proxy.
         */
        public static AutoBackupService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a binder that answers the descriptor with some other type
            // from being cast.
            return localInterface instanceof AutoBackupService ? (AutoBackupService) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // A stub is its own binder, while a Proxy returns the remote one.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and gets it without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_stopAll:
                    data.enforceInterface(DESCRIPTOR);
                    stopAll();
                    break;
                case TRANSACTION_setDeviceBackupOption: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each read mirrors the Proxy's writes: a presence flag with the device, then
                    // wifiOnly, charging and the path list. Reading out of order would misparse
                    // every later field.
                    ZQBDevAIDL dev = data.readInt() != 0 ? ZQBDevAIDL.CREATOR.createFromParcel(data) : null;
                    setDeviceBackupOption(dev, data.readInt() != 0, data.readInt() != 0, data.createStringArrayList());
                    break;
                }
                case TRANSACTION_setDeviceBackup: {
                    data.enforceInterface(DESCRIPTOR);
                    // Priority comes before the device flag, matching the writes in
                    // setDeviceBackup.
                    int priority = data.readInt();
                    ZQBDevAIDL dev = data.readInt() != 0 ? ZQBDevAIDL.CREATOR.createFromParcel(data) : null;
                    setDeviceBackup(priority, dev, data.readInt() != 0, data.readInt() != 0, data.createStringArrayList());
                    break;
                }
                case TRANSACTION_cancelBackup:
                    data.enforceInterface(DESCRIPTOR);
                    cancelBackup(data.readString());
                    break;
                case TRANSACTION_setUser:
                    data.enforceInterface(DESCRIPTOR);
                    setUser(data.readInt() != 0 ? ZQBUserAIDL.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_addBackupPath: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    addBackupPath(path, data.readInt() != 0, data.readInt() != 0, data.createStringArrayList());
                    break;
                }
                case TRANSACTION_isEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isEnabled(data.readString());
                    // The empty exception header comes first so the Proxy's readException passes
                    // before the int is read.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    // Methods with a result return here, so the shared writeNoException below is
                    // not written a second time.
                    return true;
                }
                case TRANSACTION_getBackupStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    BackupStatusEvent result = getBackupStatus(data.readString());
                    reply.writeNoException();
                    writeParcelable(reply, result);
                    return true;
                }
                case TRANSACTION_registerListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener stub's asInterface wraps the binder from the parcel. An
                    // in-process listener comes back as itself, a remote one as its proxy, and a
                    // null binder as null.
                    registerListener(AutoBackupServiceListener.AutoBackupServiceListenerStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterListener(AutoBackupServiceListener.AutoBackupServiceListenerStub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    // Unknown codes go to Binder's own handling, which returns false for codes it
                    // does not know.
                    return super.onTransact(code, data, reply, flags);
            }
            // Void methods still answer with an empty exception header, which the Proxy reads in
            // call.
            reply.writeNoException();
            return true;
        }

        /**
         * A null parcelable is written as a 0 flag alone, a present one as 1 and its fields.
         */
        static void writeParcelable(Parcel parcel, Parcelable value) {
            // The flag lets the reader tell null from an object. writeToParcel is given flags 0
            // for both arguments and results.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements AutoBackupService {
            /**
             * The remote service's binder. Every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends the call and returns the reply, with the remote exception (if any) rethrown.
             * The caller recycles the reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The data parcel is always recycled here. The reply is recycled here only on
                // failure; otherwise it passes to the caller.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous, so the calling thread blocks until the
                    // service method has returned and replied.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply. After this, the
                    // reply's read position is at the result.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private Parcel obtain() {
                // Every request starts with the interface token, which the stub's enforceInterface
                // checks before reading any arguments.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void stopAll() throws RemoteException {
                // With no result to read, the reply is recycled at once.
                call(TRANSACTION_stopAll, obtain()).recycle();
            }

            @Override
            public void setDeviceBackupOption(ZQBDevAIDL dev, boolean wifiOnly, boolean charging, List<String> cameraPaths) throws RemoteException {
                Parcel data = obtain();
                // Same order as the stub reads: device flag and fields, wifiOnly, charging, list.
                writeParcelable(data, dev);
                data.writeInt(wifiOnly ? 1 : 0);
                data.writeInt(charging ? 1 : 0);
                data.writeStringList(cameraPaths);
                call(TRANSACTION_setDeviceBackupOption, data).recycle();
            }

            @Override
            public void setDeviceBackup(int priority, ZQBDevAIDL dev, boolean wifiOnly, boolean charging, List<String> cameraPaths) throws RemoteException {
                Parcel data = obtain();
                // Priority goes first because the stub reads it first.
                data.writeInt(priority);
                writeParcelable(data, dev);
                data.writeInt(wifiOnly ? 1 : 0);
                data.writeInt(charging ? 1 : 0);
                data.writeStringList(cameraPaths);
                call(TRANSACTION_setDeviceBackup, data).recycle();
            }

            @Override
            public void cancelBackup(String devSn) throws RemoteException {
                Parcel data = obtain();
                data.writeString(devSn);
                call(TRANSACTION_cancelBackup, data).recycle();
            }

            @Override
            public void setUser(ZQBUserAIDL user) throws RemoteException {
                Parcel data = obtain();
                writeParcelable(data, user);
                call(TRANSACTION_setUser, data).recycle();
            }

            @Override
            public void addBackupPath(String path, boolean wifiOnly, boolean charging, List<String> extraPath) throws RemoteException {
                Parcel data = obtain();
                data.writeString(path);
                data.writeInt(wifiOnly ? 1 : 0);
                data.writeInt(charging ? 1 : 0);
                data.writeStringList(extraPath);
                call(TRANSACTION_addBackupPath, data).recycle();
            }

            @Override
            public boolean isEnabled(String devSn) throws RemoteException {
                Parcel data = obtain();
                data.writeString(devSn);
                Parcel reply = call(TRANSACTION_isEnabled, data);
                try {
                    // Any nonzero int counts as true, matching the 1 or 0 the stub writes.
                    return reply.readInt() != 0;
                } finally {
                    // The reply is recycled even if reading it throws.
                    reply.recycle();
                }
            }

            @Override
            public BackupStatusEvent getBackupStatus(String devSn) throws RemoteException {
                Parcel data = obtain();
                data.writeString(devSn);
                Parcel reply = call(TRANSACTION_getBackupStatus, data);
                try {
                    // A 0 flag means the service returned null.
                    return reply.readInt() != 0 ? BackupStatusEvent.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerListener(AutoBackupServiceListener lsn) throws RemoteException {
                Parcel data = obtain();
                // A null listener is sent as a null binder, which the stub turns back into null.
                data.writeStrongBinder(lsn != null ? lsn.asBinder() : null);
                call(TRANSACTION_registerListener, data).recycle();
            }

            @Override
            public void unregisterListener(AutoBackupServiceListener lsn) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(lsn != null ? lsn.asBinder() : null);
                call(TRANSACTION_unregisterListener, data).recycle();
            }
        }
    }
}
