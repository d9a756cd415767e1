/*
 * Gives a typed CoAuthoring handle over a binder for an interface that declares no calls.
 * asInterface picks between the attached local stub and a new proxy. The stub answers the
 * descriptor query and defers every other transaction code to Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CoAuthoring extends IInterface
{
	public static abstract class CoAuthoringStub extends Binder
		implements CoAuthoring
	{

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.CoAuthoring";

		public static CoAuthoring asInterface(IBinder ibinder)
		{
			CoAuthoring coauthoring;
			if(ibinder == null)
			{
				coauthoring = null;
			} else
			{
				IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
				if(iinterface!=null && (iinterface instanceof CoAuthoring)) {
					coauthoring = (CoAuthoring)iinterface;
			    } else {
					coauthoring = new CoAuthoringProxy(ibinder);
			    }
			}
			return coauthoring;
		}

		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Client-side wrapper that keeps the remote binder, returns it from asBinder and reports
		 * the interface descriptor; it has no calls to forward.
		 */
		private static class CoAuthoringProxy 
			implements CoAuthoring
		{

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return "cn.norvavio.moffice.service.doc.CoAuthoring";
			}

			CoAuthoringProxy(IBinder ibinder)
			{
				mRemote = ibinder;
			}

			private IBinder mRemote;
		}

		public boolean onTransact(int code, Parcel parcel, Parcel parcel1, int i)
			throws RemoteException
		{
			boolean flag;
			switch(code)
			{
			default:
				flag = super.onTransact(code, parcel, parcel1, i);
				break;
			case INTERFACE_TRANSACTION:
				parcel1.writeString(DESCRIPTOR);
				flag = true;
				break;
			}
			return flag;
		}

		/**
		 * Without this attachment queryLocalInterface finds nothing, and in-process callers would
		 * be handed a proxy around this stub.
		 */
		public CoAuthoringStub()
		{
			attachInterface(this, DESCRIPTOR);
		}
	}


}
