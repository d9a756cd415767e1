/*
 * Declares a Binder interface with no calls of its own, so the only traffic its stub answers is
 * the descriptor query. asInterface turns a binder into a Chart: the stub object itself when one
 * is attached in this process, otherwise a proxy that just holds the remote binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Chart
    extends IInterface
{
    public static abstract class ChartStub extends Binder
        implements Chart
    {

        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Chart";

        public static Chart asInterface(IBinder iBinder)
        {
            if(iBinder == null)
            {
                return null;
            }
            // Finds the stub only when the binder lives in this process and was attached under
            // DESCRIPTOR; otherwise the binder gets wrapped in a new proxy.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
		    if((iInterface!=null) && (iInterface instanceof Chart)) {
		    	return (Chart)iInterface;
		    } else {
		        return new ChartProxy(iBinder);
		    }
            
        }

        public IBinder asBinder()
        {
            return this;
        }

    	public ChartStub()
    	{
            // Registers this stub so queryLocalInterface can hand it straight to in-process
            // callers.
            attachInterface(this, DESCRIPTOR);
        }

    	public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
        	throws RemoteException
    	{
    		switch(i) {
    		case INTERFACE_TRANSACTION:
    			parcel1.writeString(DESCRIPTOR);
    			break;
			default:
				return super.onTransact(i, parcel, parcel1, j);
    		}
    		return true;
        }

    	private static class ChartProxy implements Chart {
    	
    	    public ChartProxy(IBinder iBinder)
    	    {
    	        mRemote = iBinder;
    	    }
    	    
    	    public IBinder asBinder()
    	    {
    	        return mRemote;
    	    }

    	    public String getInterfaceDescriptor()
    	    {
    	        return DESCRIPTOR;
    	    }

    	    private IBinder mRemote;

    	}
    }
}
