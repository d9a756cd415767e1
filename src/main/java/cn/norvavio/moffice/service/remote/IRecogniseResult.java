/*
 * Defines a remote read-only result object with ten queries: eight booleans, a double confidence
 * and a string text. None of them takes arguments. RecogniseResultStub runs on the side that owns
 * the result. Its onTransact maps each transaction code from 1 to 10 to one query and writes that
 * query's value into the reply. RecogniseResultProxy gives the same ten methods on the caller's
 * side; each one sends only the descriptor token with its code and reads one typed value back.
 * Both sides share DESCRIPTOR and the code constants.
 */
package cn.norvavio.moffice.service.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecogniseResult extends IInterface {

	static abstract class RecogniseResultStub extends Binder implements IRecogniseResult {
		/**
		 * Codes 1 to 10 identify the queries on the wire. The order in which the interface
		 * declares its methods plays no part, so a code must keep its number on both sides.
		 */
		static final int TRANSACTION_isAccurate = 1;
		static final int TRANSACTION_getConfidence = 2;
		static final int TRANSACTION_getText = 3;
		static final int TRANSACTION_isMatched = 4;
		static final int TRANSACTION_isFound = 5;
		static final int TRANSACTION_isValid = 6;
		static final int TRANSACTION_isComplete = 7;
		static final int TRANSACTION_isRecognised = 8;
		static final int TRANSACTION_isReady = 9;
		static final int TRANSACTION_isFinal = 10;

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.test.TestRecogniseResult";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public RecogniseResultStub() {
			// Attaching under DESCRIPTOR lets asInterface in the same process return this object
			// directly, without using parcels.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IRecogniseResult interface, generating a proxy
		 * if needed.
		 */
		public static IRecogniseResult asInterface(IBinder obj) {
			// A null binder, for example from a recognise call whose result was null, yields null.
			if (obj == null) {
				return null;
			}
			// Same-process binders give the object itself. Binders from another process are
			// wrapped in a RecogniseResultProxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IRecogniseResult)) {
				return (IRecogniseResult) iin;
			}
			return new RecogniseResultProxy(obj);
		}
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override public boolean onTransact(int code,
				Parcel data, Parcel reply, int flags)
						throws RemoteException {
			// Each case reads nothing beyond the token, calls one query and writes exactly one
			// value whose type must match what the proxy reads: int for booleans, double for
			// confidence, string for text.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isAccurate: {
				// Checked even though no arguments follow, because every proxy method writes the
				// token.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isAccurate();
				reply.writeNoException();
				// Booleans are sent as 1 or 0, and the proxy treats any nonzero int as true.
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			case TRANSACTION_getConfidence: {
				data.enforceInterface(DESCRIPTOR);
				double _result = this.getConfidence();
				reply.writeNoException();
				// Confidence travels as a double; any double the implementation returns is passed
				// on as it is.
				reply.writeDouble(_result);
				return true;
			}
			case TRANSACTION_getText: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getText();
				reply.writeNoException();
				// writeString also accepts null, which the proxy's readString gives back as null.
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_isMatched: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isMatched();
				reply.writeNoException();
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			case TRANSACTION_isFound: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isFound();
				reply.writeNoException();
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			case TRANSACTION_isValid: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isValid();
				reply.writeNoException();
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			case TRANSACTION_isComplete: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isComplete();
				reply.writeNoException();
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			case TRANSACTION_isRecognised: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isRecognised();
				reply.writeNoException();
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			case TRANSACTION_isReady: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isReady();
				reply.writeNoException();
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			case TRANSACTION_isFinal: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isFinal();
				reply.writeNoException();
				reply.writeInt((_result)?(1):(0));
				return true;
			}
			}
			// Codes outside 1 to 10 and the interface query go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class RecogniseResultProxy implements IRecogniseResult {

			/**
			 * Binder of the remote result object. Every query goes through it, so each getter is a
			 * separate blocking round trip.
			 */
			private IBinder remote;
			RecogniseResultProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override public IBinder asBinder() {
				return remote;
			}

			/**
			 * Answers from the shared constant without any transaction.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Each proxy query follows the same steps. It obtains two parcels and writes the
			 * token. It transacts with flags 0, which blocks until the reply is filled. It
			 * rethrows any remote exception and reads one value. Finally it recycles both parcels,
			 * even if a step throws.
			 */
			@Override public boolean isAccurate() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_isAccurate, data, reply, 0);
					// Must run before reading the value, because the stub writes the no-exception
					// marker ahead of the result.
					reply.readException();
					// Decodes the int from the stub's isAccurate case: 1 gives true and 0 gives
					// false.
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public double getConfidence() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				double _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_getConfidence, data, reply, 0);
					reply.readException();
					// The read type must match the stub's writeDouble; reading an int here would
					// misinterpret the reply.
					_result = reply.readDouble();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public String getText() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_getText, data, reply, 0);
					reply.readException();
					// Returns null when the stub's getText returned null.
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean isMatched() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_isMatched, data, reply, 0);
					reply.readException();
					// Same int-to-boolean decoding, for code 4.
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean isFound() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_isFound, data, reply, 0);
					reply.readException();
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean isValid() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The code passed to transact alone decides which query the stub runs. Sending
					// TRANSACTION_isFound here would return isFound's value instead.
					remote.transact(RecogniseResultStub.TRANSACTION_isValid, data, reply, 0);
					reply.readException();
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean isComplete() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_isComplete, data, reply, 0);
					reply.readException();
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean isRecognised() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_isRecognised, data, reply, 0);
					reply.readException();
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean isReady() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Code 9 reaches the stub's isReady case.
					remote.transact(RecogniseResultStub.TRANSACTION_isReady, data, reply, 0);
					reply.readException();
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override public boolean isFinal() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(RecogniseResultStub.TRANSACTION_isFinal, data, reply, 0);
					reply.readException();
					// Code 10 is the last query and the highest code the stub handles.
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}

	}

	/**
	 * The declared order of these methods differs from the code order; only the TRANSACTION
	 * constants define the wire mapping.
	 */
	public boolean isMatched() throws RemoteException;

	public boolean isRecognised() throws RemoteException;

	/**
	 * The only query that returns a double.
	 */
	public double getConfidence() throws RemoteException;

	public boolean isFound() throws RemoteException;

	public boolean isComplete() throws RemoteException;

	/**
	 * The only query that returns a string.
	 */
	public String getText() throws RemoteException;

	public boolean isFinal() throws RemoteException;

	public boolean isValid() throws RemoteException;

	public boolean isReady() throws RemoteException;

	public boolean isAccurate() throws RemoteException;
}
