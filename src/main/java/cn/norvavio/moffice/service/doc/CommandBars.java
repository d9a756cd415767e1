/*
 * Supplies a CommandBars handle over a binder for an interface without calls of its own. Callers
 * convert a binder with asInterface, which reuses the local stub when the binder is in this
 * process and otherwise builds a proxy around it. The stub's constructor makes that lookup
 * possible by attaching itself under DESCRIPTOR.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CommandBars
	extends IInterface
{
	public static abstract class CommandBarsStub extends Binder
		implements CommandBars
	{

		private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.CommandBars";

		public static CommandBars asInterface(IBinder ibinder)
		{
			CommandBars commandbars;
			if(ibinder == null)
			{
				commandbars = null;
			} else
			{
				// Non-null only for a local binder attached under DESCRIPTOR; a binder from
				// another process yields null here and is wrapped instead.
				IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
				if(iinterface!=null && (iinterface instanceof CommandBars)) {
					commandbars = (CommandBars)iinterface;
			    } else {
					commandbars = new CommandBarsProxy(ibinder);
			    }
			}
			return commandbars;
		}

		public IBinder asBinder()
		{
			return this;
		}

		private static class CommandBarsProxy 
			implements CommandBars
		{

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return "cn.norvavio.moffice.service.doc.CommandBars";
			}

			CommandBarsProxy(IBinder ibinder)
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
				// Replies with the descriptor string and reports the code as handled.
				parcel1.writeString(DESCRIPTOR);
				flag = true;
				break;
			}
			return flag;
		}

		public CommandBarsStub()
		{
			attachInterface(this, DESCRIPTOR);
		}
	}

}
