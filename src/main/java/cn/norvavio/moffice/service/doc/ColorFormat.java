/*
 * Carries color-format calls across Android Binder. A caller gets a ColorFormat from asInterface,
 * which returns the local implementation when the binder lives in this process and a
 * ColorFormatProxy otherwise. Each proxy method writes the interface token and its arguments into
 * a pooled Parcel, sends them with that method's transaction code, then reads the exception header
 * and the result. On the receiving side, the stub's onTransact checks the token, unpacks the same
 * fields in the same order, calls the abstract method a subclass implements, and writes a
 * no-exception header followed by the result. Nullable parcelable values travel as an int marker,
 * nonzero for present, followed by their fields.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.norvavio.moffice.service.Variant;

public interface ColorFormat extends IInterface {
    /**
     * Subclassed by the process that owns the real color format; it maps each incoming transaction
     * code to one of the abstract methods.
     */
    public static abstract class ColorFormatStub extends Binder implements ColorFormat {
        /**
         * Wire identifiers shared by stub and proxy. A value must select the same method on both
         * ends, so changing one makes incoming calls reach a different case in onTransact.
         */
        static final int TRANSACTION_getApplication = 1;
        static final int TRANSACTION_getTintAndShade = 2;
        static final int TRANSACTION_setTintAndShade = 3;
        static final int TRANSACTION_getRGB = 4;
        static final int TRANSACTION_getObjectThemeColor = 5;
        static final int TRANSACTION_setObjectThemeColor = 6;
        static final int TRANSACTION_getSchemeColor = 7;
        static final int TRANSACTION_getValue = 8;
        static final int TRANSACTION_setValue = 9;
        static final int TRANSACTION_getBrightness = 10;
        static final int TRANSACTION_setBrightness = 11;
        static final int TRANSACTION_getType = 12;
        static final int TRANSACTION_setType = 13;

        /**
         * Each proxy call writes this as its interface token, and enforceInterface in onTransact
         * checks it. The constructor also attaches the stub under this string, which is what lets
         * asInterface find it.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.doc.ColorFormat";

        /**
         * Returns null for a null binder. queryLocalInterface yields the attached stub when the
         * binder is in this process, so in-process callers run the implementation directly with no
         * parceling. A remote binder gets a new proxy on every call.
         */
        public static ColorFormat asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("cn.norvavio.moffice.service.doc.ColorFormat");
                return (iInterface != null && iInterface instanceof ColorFormat) ? (ColorFormat) iInterface : new ColorFormatProxy(iBinder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Handles one incoming call: code picks the method, parcel holds the caller's token and
         * arguments, and parcel1 receives the reply. Returning true tells Binder the code was
         * handled.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel parcel1, int i) throws RemoteException {
            // Shared by the two float getters.
            float f;
            switch (code) {
                // Answers descriptor queries without a token check, so a peer can learn which
                // interface this binder serves.
                case INTERFACE_TRANSACTION:
                    parcel1.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getApplication:
                    // Throws SecurityException if the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    parcel.enforceInterface(DESCRIPTOR);
                    ShapeItem shapeitem = getApplication();
                    // The no-exception header has to come before the payload, because the proxy's
                    // readException consumes it before reading the result.
                    parcel1.writeNoException();
                    // A null result is still written, as a null binder, so the reply layout stays
                    // the same.
                    IBinder iBinder = null;
                    if (shapeitem != null) {
                        iBinder = shapeitem.asBinder();
                    }
                    parcel1.writeStrongBinder(iBinder);
                    return true;

                case TRANSACTION_getTintAndShade:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The float is written after the header, matching the proxy's readException
                    // then readFloat.
                    f = getTintAndShade();
                    parcel1.writeNoException();
                    parcel1.writeFloat(f);
                    return true;

                case TRANSACTION_setTintAndShade:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Setter arguments are read straight from the request. Setters reply with only
                    // the no-exception header.
                    setTintAndShade(parcel.readFloat());
                    parcel1.writeNoException();
                    return true;

                case TRANSACTION_getRGB:
                    parcel.enforceInterface(DESCRIPTOR);
                    int j = getRGB();
                    parcel1.writeNoException();
                    parcel1.writeInt(j);
                    return true;

                case TRANSACTION_getObjectThemeColor:
                    parcel.enforceInterface(DESCRIPTOR);
                    WdThemeColorIndex wdthemecolorindex = getObjectThemeColor();
                    parcel1.writeNoException();
                    // Presence marker: the constant whose value is 1 is written before the fields,
                    // and 0 alone stands for null. The same constant is also the writeToParcel
                    // flags, where Android reads 1 as PARCELABLE_WRITE_RETURN_VALUE.
                    if (wdthemecolorindex != null) {
                        parcel1.writeInt(TRANSACTION_getApplication);
                        wdthemecolorindex.writeToParcel(parcel1, TRANSACTION_getApplication);
                    } else {
                        parcel1.writeInt(0);
                    }
                    return true;

                case TRANSACTION_setObjectThemeColor:
                    parcel.enforceInterface(DESCRIPTOR);
                    WdThemeColorIndex wdthemecolorindex_1 = null;
                    // Reads the marker the proxy wrote. With 0 no fields follow and the setter
                    // receives null; otherwise CREATOR rebuilds the value from the fields after
                    // it.
                    if (parcel.readInt() != 0) {
                        wdthemecolorindex_1 = WdThemeColorIndex.CREATOR.createFromParcel(parcel);
                    }
                    setObjectThemeColor(wdthemecolorindex_1);
                    parcel1.writeNoException();
                    return true;

                case TRANSACTION_getSchemeColor:
                    parcel.enforceInterface(DESCRIPTOR);
                    Variant variant = getSchemeColor();
                    parcel1.writeNoException();
                    // Same marker-then-fields layout as the theme color, here for a Variant.
                    if (variant != null) {
                        parcel1.writeInt(TRANSACTION_getApplication);
                        variant.writeToParcel(parcel1, TRANSACTION_getApplication);
                    } else {
                        parcel1.writeInt(0);
                    }
                    return true;

                case TRANSACTION_getValue:
                    parcel.enforceInterface(DESCRIPTOR);
                    int k = getValue();
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;

                case TRANSACTION_setValue:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The int is read after enforceInterface has consumed the token, in the
                    // position the proxy's writeInt placed it.
                    setValue(parcel.readInt());
                    parcel1.writeNoException();
                    return true;

                case TRANSACTION_getBrightness:
                    parcel.enforceInterface(DESCRIPTOR);
                    f = getBrightness();
                    parcel1.writeNoException();
                    parcel1.writeFloat(f);
                    return true;

                case TRANSACTION_setBrightness:
                    parcel.enforceInterface(DESCRIPTOR);
                    setBrightness(parcel.readFloat());
                    parcel1.writeNoException();
                    return true;

                case TRANSACTION_getType:
                    parcel.enforceInterface(DESCRIPTOR);
                    MsoColorType msocolortype = getType();
                    parcel1.writeNoException();
                    // Marker and fields as for the other parcelable results, so the proxy's
                    // getType can tell null from a value.
                    if (msocolortype != null) {
                        parcel1.writeInt(TRANSACTION_getApplication);
                        msocolortype.writeToParcel(parcel1, TRANSACTION_getApplication);
                    } else {
                        parcel1.writeInt(0);
                    }
                    return true;

                case TRANSACTION_setType:
                    parcel.enforceInterface(DESCRIPTOR);
                    MsoColorType _mcolortype = null;
                    // Only a nonzero marker leads to a CREATOR read. Reading fields after a 0
                    // would take bytes that are not there.
                    if (parcel.readInt() != 0) {
                        _mcolortype = MsoColorType.CREATOR.createFromParcel(parcel);
                    }
                    setType(_mcolortype);
                    parcel1.writeNoException();
                    return true;
            }
            // Reached for codes no case matches; Binder's default handling decides the result.
            return super.onTransact(code, parcel, parcel1, i);
        }

        /**
         * Client side: it holds the remote binder, and each method makes one blocking round trip
         * through it.
         */
        private static class ColorFormatProxy implements ColorFormat {
            public ShapeItem getApplication() throws RemoteException {
                // Both parcels come from Android's pool and go back in the finally block, even
                // when transact or readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                ShapeItem shapeitem;
                try {
                    // Must be the first thing in the request, because the stub's enforceInterface
                    // reads it before anything else.
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    // Flags 0 make this a synchronous call that waits for the reply.
                    mRemote.transact(TRANSACTION_getApplication, parcel, parcel1, 0);
                    // Rethrows an exception the remote side recorded in the reply, before any
                    // payload is read.
                    parcel1.readException();
                    // The returned binder is turned back into a ShapeItem by ShapeItem's own
                    // asInterface.
                    shapeitem = cn.norvavio.moffice.service.doc.ShapeItem.ShapeItemStub.asInterface(parcel1.readStrongBinder());
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return shapeitem;
            }

            public float getTintAndShade() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                float f;
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    mRemote.transact(TRANSACTION_getTintAndShade, parcel, parcel1, 0);
                    parcel1.readException();
                    f = parcel1.readFloat();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return f;
            }

            public void setTintAndShade(float f) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    // The float goes after the token, in the position where the stub's readFloat
                    // expects it.
                    parcel.writeFloat(f);
                    mRemote.transact(TRANSACTION_setTintAndShade, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public int getRGB() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                int i;
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    mRemote.transact(TRANSACTION_getRGB, parcel, parcel1, 0);
                    parcel1.readException();
                    i = parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return i;
            }

            public WdThemeColorIndex getObjectThemeColor() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                WdThemeColorIndex wdthemecolorindex;
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    mRemote.transact(TRANSACTION_getObjectThemeColor, parcel, parcel1, 0);
                    parcel1.readException();
                    // A zero marker means the remote side returned null. Otherwise the fields
                    // follow, and the parcelable's CREATOR reads them.
                    if (parcel1.readInt() != 0) {
                        wdthemecolorindex = WdThemeColorIndex.CREATOR.createFromParcel(parcel1);
                    } else {
                        wdthemecolorindex = null;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return wdthemecolorindex;
            }

            public void setObjectThemeColor(WdThemeColorIndex wdthemecolorindex) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    // Writes the presence marker, then the fields with flags 0, in the order the
                    // stub reads them with readInt and CREATOR.
                    if (wdthemecolorindex != null) {
                        parcel.writeInt(TRANSACTION_getApplication);
                        wdthemecolorindex.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setObjectThemeColor, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public Variant getSchemeColor() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                Variant variant;
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    mRemote.transact(TRANSACTION_getSchemeColor, parcel, parcel1, 0);
                    parcel1.readException();
                    // Zero marker gives null. A nonzero marker means a Variant's fields follow.
                    if (parcel1.readInt() != 0) {
                        variant = Variant.CREATOR.createFromParcel(parcel1);
                    } else {
                        variant = null;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return variant;
            }

            public int getValue() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                int i;
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    mRemote.transact(TRANSACTION_getValue, parcel, parcel1, 0);
                    parcel1.readException();
                    i = parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return i;
            }

            public void setValue(int i) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    // A single int after the token, read by the stub's setValue case.
                    parcel.writeInt(i);
                    mRemote.transact(TRANSACTION_setValue, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public float getBrightness() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                float f;
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    mRemote.transact(TRANSACTION_getBrightness, parcel, parcel1, 0);
                    parcel1.readException();
                    f = parcel1.readFloat();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return f;
            }

            public void setBrightness(float f) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    // Same layout as setTintAndShade; only the transaction code selects which
                    // setter runs.
                    parcel.writeFloat(f);
                    mRemote.transact(TRANSACTION_setBrightness, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public MsoColorType getType() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                MsoColorType msocolortype;
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    mRemote.transact(TRANSACTION_getType, parcel, parcel1, 0);
                    parcel1.readException();
                    // Null check by marker, as in getObjectThemeColor, so a null type from the
                    // implementation comes back as null here.
                    if (parcel1.readInt() != 0) {
                        msocolortype = MsoColorType.CREATOR.createFromParcel(parcel1);
                    } else {
                        msocolortype = null;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return msocolortype;
            }

            public void setType(MsoColorType msocolortype) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("cn.norvavio.moffice.service.doc.ColorFormat");
                    // Null is sent as a lone 0, which the stub turns back into a null argument.
                    if (msocolortype != null) {
                        parcel.writeInt(TRANSACTION_getApplication);
                        msocolortype.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setType, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Not a ColorFormat method; it returns the same string the calls send as their token.
             */
            public String getInterfaceDescriptor() {
                return "cn.norvavio.moffice.service.doc.ColorFormat";
            }

            /**
             * Exposes the wrapped remote binder, for example so this object can be written into
             * another Parcel.
             */
            public IBinder asBinder() {
                return mRemote;
            }

            private IBinder mRemote;

            ColorFormatProxy(IBinder iBinder) {
                mRemote = iBinder;
            }
        }

        /**
         * Attaching under DESCRIPTOR lets asInterface's queryLocalInterface return this stub to
         * in-process callers. Without it they would be given a proxy that loops back through
         * onTransact.
         */
        public ColorFormatStub() {
            attachInterface(this, "cn.norvavio.moffice.service.doc.ColorFormat");
        }
    }

    /**
     * Implemented by stub subclasses and forwarded by the proxy. A proxy call throws
     * RemoteException when the transaction fails.
     */
    public abstract ShapeItem getApplication() throws RemoteException;

    public abstract void setTintAndShade(float f) throws RemoteException;

    public abstract void setValue(int i) throws RemoteException;

    public abstract void setType(MsoColorType msocolortype) throws RemoteException;

    public abstract void setObjectThemeColor(WdThemeColorIndex wdthemecolorindex) throws RemoteException;

    public abstract float getTintAndShade() throws RemoteException;

    public abstract void setBrightness(float f) throws RemoteException;

    public abstract int getRGB() throws RemoteException;

    public abstract WdThemeColorIndex getObjectThemeColor() throws RemoteException;

    public abstract Variant getSchemeColor() throws RemoteException;

    public abstract int getValue() throws RemoteException;

    public abstract float getBrightness() throws RemoteException;

    /**
     * If the implementation returns null, the stub sends only a zero marker and the caller's proxy
     * also returns null.
     */
    public abstract MsoColorType getType() throws RemoteException;
}
