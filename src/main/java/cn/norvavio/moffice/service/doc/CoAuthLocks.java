/*
 * Declares a Binder interface with no calls, giving a typed handle for a binder. The stub answers
 * only the descriptor query and attaches itself under DESCRIPTOR, so asInterface can return it
 * directly to callers in the same process. Callers in other processes get a proxy that wraps the
 * binder and reports that descriptor.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CoAuthLocks extends IInterface
{
	public static abstract class CoAuthLocksStub extends Binder
		implements CoAuthLocks
	{

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.CoAuthLocks";

		public static CoAuthLocks asInterface(IBinder ibinder)
		{
			if(ibinder == null)
			{
				return null;
			}
			IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
			if(iinterface!=null && (iinterface instanceof CoAuthLocks)) {
				return (CoAuthLocks)iinterface;
		    } else {
				return new CoAuthLocksProxy(ibinder);
		    }
		}

		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Answers only the descriptor query; every other code goes to Binder's default handling,
		 * and that result is returned.
		 */
		public boolean onTransact(int code, Parcel parcel, Parcel parcel1, int i)
			throws RemoteException
		{
			switch(code)
			{
			case INTERFACE_TRANSACTION:
				parcel1.writeString(DESCRIPTOR);
				break;
			default:
				return super.onTransact(code, parcel, parcel1, i);
			}
			return true;
		}

		public CoAuthLocksStub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		private static class CoAuthLocksProxy 
			implements CoAuthLocks
		{

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return "cn.norvavio.moffice.service.doc.CoAuthLocks";
			}

			CoAuthLocksProxy(IBinder ibinder)
			{
				mRemote = ibinder;
			}

			private IBinder mRemote;
		}

	}


}
