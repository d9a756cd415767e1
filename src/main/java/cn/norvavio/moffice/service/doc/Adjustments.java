/*
 * Defines a Binder interface that declares no calls of its own, with a stub for the serving side
 * and a proxy for the calling side. A service object extends the stub, and the stub's constructor
 * registers it under the descriptor. A client passes the IBinder it received to asInterface, which
 * hands back the same object when it lives in the caller's process and otherwise wraps it in a
 * proxy. The interface query is the only transaction the stub answers itself.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Adjustments extends IInterface{

    
    public static abstract class AdjustmentsStub extends Binder implements Adjustments{
        /**
         * The stub's constructor, the local lookup in asInterface and the reply to the interface
         * query all use this string, so those three stay consistent only while it is unchanged.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Adjustments";

        public AdjustmentsStub(){
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static Adjustments asInterface(IBinder binder){
            Adjustments iAdjustments = null;
            if(binder == null){
                iAdjustments = null;
            }else{
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                // A binder from another process has no local interface here, so it falls through
                // to the proxy branch.
                if((local != null) && (local instanceof Adjustments)){
                    iAdjustments = (Adjustments) local;
                }else{
                    iAdjustments = new AdjustmentsProxy(binder);
                }
            }
            return iAdjustments;
        }
        
        
        
        @Override
        public IBinder asBinder() {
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
                    // Any other code goes to the base Binder handling, whose result becomes the
                    // return value.
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }
        
        private static class AdjustmentsProxy implements Adjustments{
            private IBinder mRemote;
            
            AdjustmentsProxy(IBinder binder){
                this.mRemote = binder;
            }
            
            public String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }
            
            @Override
            public IBinder asBinder(){
                return mRemote;
            }
        }
    }
}
