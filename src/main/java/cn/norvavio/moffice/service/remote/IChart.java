/*
 * Defines a cross-process call that sends a chart XML string and two index strings and gets back
 * an int. ChartStub.asInterface turns an IBinder into an IChart: either the local implementation
 * or a ChartProxy. The proxy writes the arguments into a Parcel after the descriptor token.
 * ChartStub.onTransact reads them back in the same order, calls compute and writes the int into
 * the reply.
 */
package cn.norvavio.moffice.service.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChart extends IInterface {

	static abstract class ChartStub extends Binder implements IChart {
		static final int TRANSACTION_compute = 1;

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.test.TestChart";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public ChartStub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
			// can hand back the object itself.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IChart interface, generating a proxy
		 * if needed.
		 */
		public static IChart asInterface(IBinder obj) {
			// A null binder yields null rather than a proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IChart)) {
				return (IChart) iin;
			}
			return new ChartProxy(obj);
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
			case TRANSACTION_compute:
				// Fails if the token written by the proxy's writeInterfaceToken differs from
				// DESCRIPTOR. The three reads must mirror the proxy's write order: chart XML, then
				// yIndex, then seriesIndex.
				data.enforceInterface(DESCRIPTOR);
				String _chartXML = data.readString();
				String _yIndex = data.readString();
				String _seriesIndex = data.readString();
				int _result = this.compute(_chartXML, _yIndex, _seriesIndex);
				// The no-exception marker must come before the int, because the proxy calls
				// readException before readInt.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class ChartProxy implements IChart {

			private IBinder remote;
			ChartProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override public int compute(String chartXML, String yIndex, String seriesIndex) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(chartXML);
					data.writeString(yIndex);
					data.writeString(seriesIndex);
					remote.transact(ChartStub.TRANSACTION_compute, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}

	}

	public int compute(String chartXML, String yIndex, String seriesIndex) throws RemoteException;
}
