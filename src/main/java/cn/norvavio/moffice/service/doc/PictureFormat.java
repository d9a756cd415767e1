package cn.norvavio.moffice.service.doc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Image file formats a picture is exported to. Passed over Binder by ordinal,
 * so declaration order is part of the wire format.
 */
public enum PictureFormat implements Parcelable {

    PNG(0),

    JPG(1),

    BMP(2);

    private int value;

    private PictureFormat(int v) {
        this.value = v;
    }

    public static final Parcelable.Creator<PictureFormat> CREATOR = new Parcelable.Creator<PictureFormat>() {

        public PictureFormat createFromParcel(Parcel source) {
            return fromOrdinal(source.readInt());
        }

        public PictureFormat[] newArray(int size) {
            return new PictureFormat[size];
        }
    };

    static PictureFormat fromOrdinal(int i) {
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
