/*
 * Declares an empty Binder interface and the matching stub and proxy pair. The stub registers
 * itself under one descriptor string, and asInterface uses that string to decide between the stub
 * object itself and a proxy. A null binder maps to null, one found locally is returned as is, and
 * any other binder is wrapped. The stub's onTransact replies to the descriptor query and passes
 * every other code to the base Binder.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomXMLPart extends IInterface{
    
    public static abstract class CustomXMLPartStub extends Binder implements CustomXMLPart{
        
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.CustomXMLPart";
        
        public CustomXMLPartStub(){
            attachInterface(this, DESCRIPTOR);
        }
        
        public static CustomXMLPart asInterface(IBinder binder){
            CustomXMLPart iCustomXMLPart = null;
            if(binder == null){
                iCustomXMLPart = null;
            }else{
                // The instanceof check guards the cast, so an object registered under this
                // descriptor that does not implement CustomXMLPart is wrapped instead of cast.
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if((local != null) && (local instanceof CustomXMLPart)){
                    iCustomXMLPart = (CustomXMLPart) local;
                }else{
                    iCustomXMLPart = new CustomXMLPartProxy(binder);
                }
            }
            return iCustomXMLPart;
        }
        
        @Override
        public IBinder asBinder(){
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            boolean result = true;
            switch(code){
                case INTERFACE_TRANSACTION:
                    // Callers querying the interface over IPC read this string back to learn which
                    // interface the binder serves.
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }
        
        private static class CustomXMLPartProxy implements CustomXMLPart{
            private IBinder mRemote;
            
            CustomXMLPartProxy(IBinder binder){
                this.mRemote = binder;
            }

            /**
             * Returns the constant without any transaction, so it works even after the remote side
             * has gone away.
             */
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
