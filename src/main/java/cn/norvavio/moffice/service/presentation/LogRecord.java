/*
 * Exposes one remote call that returns a string, with a stub that serves it and a proxy that
 * issues it across processes. On the calling side, the proxy writes the interface token into a
 * fresh request parcel, sends the getText transaction and reads back an exception status and then
 * the string. The stub's onTransact checks that token, calls the concrete getText on the serving
 * object and writes the status and the string in the same order. Both sides depend on the shared
 * transaction code and the shared descriptor string.
 */
package cn.norvavio.moffice.service.presentation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface LogRecord extends IInterface {
	public abstract String getText() throws RemoteException;

	public static abstract class LogRecordStub extends Binder implements
			LogRecord {
		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.presentation.Range";

		public LogRecordStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static LogRecord asInterface(IBinder binder) {
			LogRecord interfaceLog = null;
			if (binder == null) {
				interfaceLog = null;
			} else {
				IInterface localInterface = binder
						.queryLocalInterface(DESCRIPTOR);
				// A local object is used directly, so calls on it run in the caller's thread with
				// no parcel round trip.
				if ((localInterface != null)
						&& ((localInterface instanceof LogRecord))) {
					interfaceLog = (LogRecord) localInterface;
				} else {
					interfaceLog = new LogRecordStub.LogRecordProxy(binder);
				}
			}
			return interfaceLog;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			boolean result = true;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				break;
			// Both sides must keep the same layout: token in the request, then a no-exception
			// marker followed by the string in the reply.
			case TRANSACTION_getText: {
				// enforceInterface throws if the incoming token differs from DESCRIPTOR, so the
				// implementation is never called for a mismatched request.
				data.enforceInterface(DESCRIPTOR);
				String start = this.getText();
				reply.writeNoException();
				reply.writeString(start);
			}
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}

		/**
		 * Transaction codes must begin at FIRST_CALL_TRANSACTION; the proxy and stub share this
		 * constant, so the numbering cannot drift between them.
		 */
		static final int TRANSACTION_getText = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class LogRecordProxy implements LogRecord {

			private IBinder mRemote;

			LogRecordProxy(IBinder binder) {
				mRemote = binder;
			}

			@Override
			public String getText() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String start;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getText, data, reply, 0);
					// readException throws the remote failure here if the reply holds an exception
					// instead of the no-exception marker, so the string is read only on success.
					reply.readException();
					start = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return start;

			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

		}
	}
}
