/*
 * Defines a cross-process call that sends a text and a pattern string and returns an
 * IRecogniseResult. The result travels as a binder, not as data, so each of its getters is a
 * further remote call to wherever the result object lives. The stub and the proxy share DESCRIPTOR
 * and TRANSACTION_recognise, and the proxy writes Text then Pattern in the order the stub reads
 * them.
 */
package cn.norvavio.moffice.service.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConstRecognisor extends IInterface {

	static abstract class ConstRecognisorStub extends Binder implements IConstRecognisor {
		static final int TRANSACTION_recognise = 1;

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.test.TestConstRecognisor";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public ConstRecognisorStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IConstRecognisor interface, generating a proxy
		 * if needed.
		 */
		public static IConstRecognisor asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Gives the local object when the binder belongs to this process; otherwise the binder
			// is wrapped in a ConstRecognisorProxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IConstRecognisor)) {
				return (IConstRecognisor) iin;
			}
			return new ConstRecognisorProxy(obj);
		}
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override public boolean onTransact(int code,
				Parcel data, Parcel reply, int flags)
						throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_recognise:
				data.enforceInterface(DESCRIPTOR);
				// Reads Text before Pattern, matching the order in which the proxy writes them.
				String _Text = data.readString();
				String _Pattern = data.readString();
				IRecogniseResult _result = this.recognise(_Text, _Pattern);
				reply.writeNoException();
				// Sends the result object as a binder so the caller can query it remotely. A null
				// result is written as a null binder.
				reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class ConstRecognisorProxy implements IConstRecognisor {

			private IBinder remote;
			ConstRecognisorProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override public IRecogniseResult recognise(String Text, String Pattern) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IRecogniseResult _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(Text);
					data.writeString(Pattern);
					remote.transact(ConstRecognisorStub.TRANSACTION_recognise, data, reply, 0);
					// Rethrows an exception written by the remote side before any result is read.
					reply.readException();
					// RecogniseResultStub.asInterface maps a null binder back to null, and a
					// same-process binder to its local object. Any other binder becomes a
					// RecogniseResultProxy.
					_result = IRecogniseResult.RecogniseResultStub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}

	}

	public IRecogniseResult recognise(String Text, String Pattern) throws RemoteException;
}
