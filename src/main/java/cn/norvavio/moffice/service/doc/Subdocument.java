/*
 * Exposes two parts of a subdocument, a Body and a Section, over Android Binder, so callers may
 * reach them in this process or another one. SubdocumentProxy sends a request holding only the
 * token under code 1 or 2, then turns the binder in the reply back into an interface object.
 * SubdocumentStub.onTransact checks the token, calls the subclass's getBody or getSection and
 * returns that object's binder. Both results are written as strong binders, so the caller gets a
 * reference to call through rather than copied data.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Subdocument extends IInterface {
  public static abstract class SubdocumentStub extends Binder implements Subdocument {
    private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.Subdocument";
    /**
     * Codes shared by proxy and stub; neither call takes an argument, so each request holds only
     * the interface token.
     */
    static final int TRANSACTION_getBody = 1;
    static final int TRANSACTION_getSection = 2;

    /**
     * Construct the stub at attach it to the interface.
     */
    public SubdocumentStub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an cn.norvavio.moffice.service.doc.Subdocument interface,
     * generating a proxy if needed.
     */
    public static cn.norvavio.moffice.service.doc.Subdocument asInterface(IBinder obj)
    {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && ((iin instanceof cn.norvavio.moffice.service.doc.Subdocument)))) {
        return (cn.norvavio.moffice.service.doc.Subdocument)iin;
      }
      return new SubdocumentStub.SubdocumentProxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      case TRANSACTION_getBody:
        // Rejects the request when the token written by the proxy names another interface.
        data.enforceInterface(DESCRIPTOR);
        cn.norvavio.moffice.service.doc.b.Body body = getBody();
        reply.writeNoException();
        // The exception marker precedes the binder because the proxy reads it first; a null body
        // is sent as a null binder.
        reply.writeStrongBinder((body != null ? body.asBinder() : null));
        return true;
      case TRANSACTION_getSection:
        data.enforceInterface(DESCRIPTOR);
        Section section = getSection();
        reply.writeNoException();
        // Same layout as the body reply: marker first, then the section's binder or null.
        reply.writeStrongBinder((section != null ? section.asBinder() : null));
        return true;
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
  
    }

    private static class SubdocumentProxy implements cn.norvavio.moffice.service.doc.Subdocument
    {
      private IBinder remote;

      SubdocumentProxy(IBinder remote)
      {
        this.remote = remote;
      }

      public cn.norvavio.moffice.service.doc.b.Body getBody()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Subdocument");
          // Flag 0 asks for a two-way call, so this waits for the stub to write its reply.
          this.remote.transact(TRANSACTION_getBody, _data, _reply, 0);
          // Throws any exception the serving side recorded, before the binder is read.
          _reply.readException();
          // The reply holds a single strong binder, read in the order the stub wrote it.
          return cn.norvavio.moffice.service.doc.b.Body.BodyStub.asInterface(_reply.readStrongBinder());
        }finally {
          // Both parcels are recycled whether the call returns or throws.
          _reply.recycle();
          _data.recycle(); } 
      }
      public IBinder asBinder() {
        return this.remote;
      }

      public Section getSection() throws RemoteException{
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("cn.norvavio.moffice.service.doc.Subdocument");
          // Uses the section code; sending the body code here would return the wrong object.
          this.remote.transact(TRANSACTION_getSection, _data, _reply, 0);
          _reply.readException();
          // Decodes the binder through SectionStub.asInterface, mirroring how getBody handles its
          // reply.
          return Section.SectionStub.asInterface(_reply.readStrongBinder());
        }
        finally {
          _reply.recycle();
          _data.recycle(); } 
      }
      public String getInterfaceDescriptor() {
        return "cn.norvavio.moffice.service.doc.Subdocument";
      }
    }
  }

public abstract cn.norvavio.moffice.service.doc.b.Body getBody() throws RemoteException;

public abstract Section getSection() throws RemoteException;
}
