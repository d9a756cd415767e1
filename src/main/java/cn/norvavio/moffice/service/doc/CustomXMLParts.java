/*
 * Supplies the Binder plumbing for a second interface that declares no methods, built the same way
 * as the single-part interface. The stub attaches itself under its descriptor on construction.
 * asInterface turns a received IBinder into a usable reference, preferring the local object and
 * falling back to a proxy that holds the remote binder. Only the descriptor query is handled
 * directly; every other transaction code is delegated.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomXMLParts extends IInterface{
    
    public static abstract class CustomXMLPartsStub extends Binder implements CustomXMLParts{
        
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.CustomXMLParts";
        
        public CustomXMLPartsStub(){
            attachInterface(this, DESCRIPTOR);
        }
        
        public static CustomXMLParts asInterface(IBinder binder){
            CustomXMLParts iCustomXMLParts = null;
            // A null binder yields null rather than a proxy, so callers must check the result.
            if(binder == null){
                iCustomXMLParts = null;
            }else{
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if((local != null) && (local instanceof CustomXMLParts)){
                    iCustomXMLParts = (CustomXMLParts) local;
                }else{
                    iCustomXMLParts = new CustomXMLPartsProxy(binder);
                }
            }
            return iCustomXMLParts;
        }
        
        @Override
        public IBinder asBinder(){
            // Returns the stub itself, since on the serving side the object is its own binder.
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            boolean result = true;
            switch(code){
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }
        
        private static class CustomXMLPartsProxy implements CustomXMLParts{
            private IBinder mRemote;
            
            CustomXMLPartsProxy(IBinder binder){
                this.mRemote = binder;
            }
            
            public String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }
            
            @Override
            public IBinder asBinder(){
                // The proxy forwards to the remote binder it wrapped, not to itself, so passing it
                // on across IPC keeps pointing at the same service.
                return mRemote;
            }
        }
    }
}
