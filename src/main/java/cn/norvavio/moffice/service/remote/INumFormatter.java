/*
 * Defines two cross-process number formatting calls: one takes a double value, the other a string.
 * Both also take a format id and a language id, and both return a string. Each overload has its
 * own transaction code. NumFormatterStub.onTransact dispatches on that code to the matching format
 * method, and each NumFormatterProxy method writes its arguments in the order the stub reads them.
 * Both sides share DESCRIPTOR.
 */
package cn.norvavio.moffice.service.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INumFormatter extends IInterface {

	static abstract class NumFormatterStub extends Binder implements INumFormatter {
		/**
		 * Binder calls carry no overloading, so each format overload gets its own code: 1 for the
		 * double form, 2 for the string form. Swapping them on one side only would send a double
		 * to a reader expecting a string.
		 */
		static final int TRANSACTION_formatDouble = 1;
		static final int TRANSACTION_formatString = 2;

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.test.TestNumFormatter";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public NumFormatterStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an INumFormatter interface, generating a proxy
		 * if needed.
		 */
		public static INumFormatter asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof INumFormatter)) {
				return (INumFormatter) iin;
			}
			return new NumFormatterProxy(obj);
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
			// Each case sits in its own block so both can declare _formatId, _languageId and
			// _result.
			case TRANSACTION_formatDouble: {
				data.enforceInterface(DESCRIPTOR);
				double _f = data.readDouble();
				String _formatId = data.readString();
				int _languageId = data.readInt();
				// A boolean travels as an int, and any nonzero value counts as true. For example,
				// retStr true is written as 1 by the proxy, and 0 != 1 gives true here.
				boolean _retStr = 0 != data.readInt();
				String _result = this.format(_f, _formatId, _languageId, _retStr);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_formatString: {
				data.enforceInterface(DESCRIPTOR);
				String _s = data.readString();
				String _formatId = data.readString();
				int _languageId = data.readInt();
				String _result = this.format(_s, _formatId, _languageId);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			// Codes other than the interface query and 1 and 2 go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class NumFormatterProxy implements INumFormatter {

			private IBinder remote;
			NumFormatterProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override public IBinder asBinder() {
				return remote;
			}

			/**
			 * Returns the constant without making a remote call.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override public String format(double f, String formatId, int languageId, boolean retStr) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeDouble(f);
					data.writeString(formatId);
					data.writeInt(languageId);
					data.writeInt((retStr)?(1):(0));
					// Flags 0 makes this a blocking two-way call, so reply holds the formatted
					// string when transact returns.
					remote.transact(NumFormatterStub.TRANSACTION_formatDouble, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public String format(String s, String formatId, int languageId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes s, formatId and languageId in the order the formatString case reads
					// them, with no boolean flag, unlike the double form.
					data.writeString(s);
					data.writeString(formatId);
					data.writeInt(languageId);
					remote.transact(NumFormatterStub.TRANSACTION_formatString, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}

	}

	public String format(double f, String formatId, int languageId, boolean retStr) throws RemoteException;

	public String format(String s, String formatId, int languageId) throws RemoteException;
}
