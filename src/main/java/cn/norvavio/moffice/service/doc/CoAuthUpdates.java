/*
 * Wraps a binder as a CoAuthUpdates handle for an interface that declares no calls. asInterface
 * returns the stub object itself when the binder belongs to this process and was attached under
 * DESCRIPTOR, and otherwise a proxy that only stores the binder. The stub's onTransact replies to
 * the descriptor query and leaves all other codes to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CoAuthUpdates extends IInterface
{
	public static abstract class CoAuthUpdatesStub extends Binder
		implements CoAuthUpdates
	{

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.CoAuthUpdates";

		public static CoAuthUpdates asInterface(IBinder ibinder)
		{
			CoAuthUpdates coauthupdates;
			// A null binder gives null, without any lookup.
			if(ibinder == null)
			{
				coauthupdates = null;
			} else
			{
				IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
				if(iinterface!=null && (iinterface instanceof CoAuthUpdates)) {
					coauthupdates = (CoAuthUpdates)iinterface;
			    } else {
					coauthupdates = new CoAuthUpdatesProxy(ibinder);
			    }
			}
			return coauthupdates;
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel parcel, Parcel parcel1, int i)
			throws RemoteException
		{
			boolean flag;
			switch(code)
			{
			default:
				// Binder's own handling decides the result for codes this stub does not know,
				// including whether they count as handled.
				flag = super.onTransact(code, parcel, parcel1, i);
				break;
			case INTERFACE_TRANSACTION:
				parcel1.writeString(DESCRIPTOR);
				flag = true;
				break;
			}
			return flag;
		}

		public CoAuthUpdatesStub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		private static class CoAuthUpdatesProxy 
			implements CoAuthUpdates
		{

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return "cn.norvavio.moffice.service.doc.CoAuthUpdates";
			}

			CoAuthUpdatesProxy(IBinder ibinder)
			{
				mRemote = ibinder;
			}

			private IBinder mRemote;
		}

	}


}
