/*
 * Gives remote access to a slide's size and to exporting it as a picture, through a Binder stub on
 * the serving side and a proxy on the calling side. Each proxy method packs its arguments into a
 * request parcel after the interface token, sends it under a fixed transaction code and unpacks
 * the reply. The stub's onTransact switches on that code, reads the arguments in the same order,
 * calls the concrete method and writes the result after a no-exception marker. The proxy and the
 * stub must agree on the codes and on the argument order.
 */
package cn.norvavio.moffice.service.presentation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.norvavio.moffice.service.doc.PictureFormat;

public interface Slide extends IInterface{
	public float getWidth() throws RemoteException;
	public float getHeight() throws RemoteException;
	/**
	 * Across processes, format may arrive as null, because the proxy sends a presence flag and the
	 * stub substitutes null when that flag is 0.
	 */
	public String exportPicture(String path, PictureFormat format, int type, float scale) throws RemoteException;

		public static abstract class SlideStub extends Binder implements Slide{
			private static final String DESCRIPTOR = "cn.norvavio.moffice.service.presentation.Slide";
			
			public SlideStub(){
				attachInterface(this, DESCRIPTOR);
			}
			
			public static Slide asInterface(IBinder binder){
				Slide iSlide = null;
				if(binder == null){
					iSlide = null;
				}else{
					// A local hit means the caller shares the serving object and skips marshalling
					// entirely.
					IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
					if((localInterface != null) && (localInterface instanceof Slide)){
						iSlide = (Slide)localInterface;
					}else{
						iSlide = new SlideProxy(binder);
					}
				}
				return iSlide;
			}

			@Override
			public IBinder asBinder(){
				return this;
			}
			
			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
				boolean ret = true;
				switch(code){
					case INTERFACE_TRANSACTION:
						reply.writeString(DESCRIPTOR);
						break;
				    case TRANSACTION_getWidth:
				    {
				    	data.enforceInterface(DESCRIPTOR);
				    	float width = this.getWidth();
				    	reply.writeNoException();
				    	reply.writeFloat(width);
				    }
				    	break;
				    case TRANSACTION_getHeight:
				    {
				    	data.enforceInterface(DESCRIPTOR);
				    	float height = this.getHeight();
				    	reply.writeNoException();
				    	reply.writeFloat(height);
				    }
				    	break;
				    // Reads the arguments in the order the proxy writes them: path, presence flag,
				    // the format's own parcel data, an int, then a float; any mismatch shifts
				    // every later read.
				    case TRANSACTION_exportPicture:
				    {
				    	data.enforceInterface(DESCRIPTOR);
				    	String picPath = data.readString();
				    	PictureFormat format;
				    	// A nonzero flag means the format's fields follow and are rebuilt through
				    	// its CREATOR; 0 means nothing follows.
				    	if(data.readInt()!=0){
				    		format = PictureFormat.CREATOR.createFromParcel(data);
				    	}else{
				    		format = null;
				    	}
				    	int type = data.readInt();
				    	float scale = data.readFloat();
				    	// The result string goes back after the no-exception marker, matching the
				    	// proxy's readException then readString.
				    	String result = this.exportPicture(picPath, format, type, scale);
				    	reply.writeNoException();
				    	reply.writeString(result);
				    }
				    	break;
					default:
						ret = super.onTransact(code, data, reply, flags);
						break;
				}
				return ret;
			}
			
			private static class SlideProxy implements Slide{
				private IBinder mRemote;
				
				SlideProxy(IBinder binder) {
					mRemote = binder;
				}
				
				
				@Override
				public float getWidth() throws RemoteException {
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try{
						_data.writeInterfaceToken(DESCRIPTOR);
						mRemote.transact(TRANSACTION_getWidth, _data, _reply, 0);
						_reply.readException();
						// The float is read before the finally block runs, so recycling cannot
						// disturb the value being returned.
						return _reply.readFloat();
					}finally{
						_reply.recycle();
						_data.recycle();
					}
				}
				
				@Override
				public IBinder asBinder(){
					return mRemote;
				}

				@Override
				public float getHeight() throws RemoteException {
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try{
						_data.writeInterfaceToken(DESCRIPTOR);
						mRemote.transact(TRANSACTION_getHeight, _data, _reply, 0);
						_reply.readException();
						return _reply.readFloat();
					}finally{
						_reply.recycle();
						_data.recycle();
					}
				}

				@Override
				public String exportPicture(String path, PictureFormat pictureFormat,
						int compressionLevel, float scaleFactor)
						throws RemoteException {
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try{
						_data.writeInterfaceToken(DESCRIPTOR);
						_data.writeString(path);
						// Writes 1 before the format's data, or a lone 0 when the format is null,
						// because the stub checks this flag before reading any format fields.
						if(pictureFormat != null){
							_data.writeInt(1);
							pictureFormat.writeToParcel(_data, 0);
						}else{
							_data.writeInt(0);
						}
						// The int and float follow the format data and must stay in this order to
						// match the stub's reads.
						_data.writeInt(compressionLevel);
						_data.writeFloat(scaleFactor);
						mRemote.transact(TRANSACTION_exportPicture, _data, _reply, 0);
						_reply.readException();
						return _reply.readString();
					}finally{
						_reply.recycle();
						_data.recycle();
					}
				}
				
				public String getInterfaceDescriptor(){
					return DESCRIPTOR;
				}
			}
			
			/**
			 * The stub's switch and the proxy methods use these same three codes,
			 * FIRST_CALL_TRANSACTION plus 0, 1 and 2, so renumbering one changes both sides
			 * together.
			 */
			static final int TRANSACTION_getWidth = (IBinder.FIRST_CALL_TRANSACTION)+0;
			static final int TRANSACTION_getHeight = (IBinder.FIRST_CALL_TRANSACTION)+1;
			static final int TRANSACTION_exportPicture = (IBinder.FIRST_CALL_TRANSACTION)+2;
		}
}
