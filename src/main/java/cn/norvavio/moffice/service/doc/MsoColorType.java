/*
 * Lists color kinds, each with its own code from getValue; a parcel carries only the ordinal,
 * which createFromParcel maps back through values().
 */
package cn.norvavio.moffice.service.doc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a color is given. Passed over Binder by ordinal,
 * so declaration order is part of the wire format.
 */
public enum MsoColorType implements Parcelable {

    msoColorTypeMixed(-2),

    msoColorTypeRGB(1),

    msoColorTypeScheme(2),

    msoColorTypeCMYK(3),

    msoColorTypeCMS(4),

    msoColorTypeInk(5);

    /**
     * Not sent over Binder: msoColorTypeMixed has value -2 but travels as ordinal 0, and
     * msoColorTypeInk travels as 5.
     */
    private int value;

    private MsoColorType(int v) {
        this.value = v;
    }

    public static final Parcelable.Creator<MsoColorType> CREATOR = new Parcelable.Creator<MsoColorType>() {

        public MsoColorType createFromParcel(Parcel source) {
            return fromOrdinal(source.readInt());
        }

        public MsoColorType[] newArray(int size) {
            return new MsoColorType[size];
        }
    };

    /**
     * An int outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    static MsoColorType fromOrdinal(int i) {
        return values()[i];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

}
