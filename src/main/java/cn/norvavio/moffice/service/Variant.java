package cn.norvavio.moffice.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A value of any type the parcel can carry (number, string, boolean, array, null), passed over
 * Binder as one parcel value.
 */
public class Variant implements Parcelable {
    private Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public static final Parcelable.Creator<Variant> CREATOR = new Parcelable.Creator<Variant>() {

        public Variant createFromParcel(Parcel source) {
            return new Variant(source.readValue(Variant.class.getClassLoader()));
        }

        public Variant[] newArray(int size) {
            return new Variant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(value);
    }
}
