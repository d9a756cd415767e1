/*
 * Holds the theme color indexes, each with its own number. writeToParcel sends only the ordinal,
 * and CREATOR turns it back into a constant through fromOrdinal, so the declared number never
 * crosses the parcel.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Theme colors. Passed over Binder by ordinal,
 * so declaration order is part of the wire format.
 */
public enum WdThemeColorIndex implements Parcelable {

    /**
     * Ordinal 0 but value -1, so each value is its ordinal minus one; wdThemeColorText2, for
     * example, has ordinal 16 and value 15.
     */
    wdNotThemeColor(-1),

    wdThemeColorMainDark1(0),

    wdThemeColorMainLight1(1),

    wdThemeColorMainDark2(2),

    wdThemeColorMainLight2(3),

    wdThemeColorAccent1(4),

    wdThemeColorAccent2(5),

    wdThemeColorAccent3(6),

    wdThemeColorAccent4(7),

    wdThemeColorAccent5(8),

    wdThemeColorAccent6(9),

    wdThemeColorHyperlink(10),

    wdThemeColorHyperlinkFollowed(11),

    wdThemeColorBackground1(12),

    wdThemeColorText1(13),

    wdThemeColorBackground2(14),

    wdThemeColorText2(15);

    private int value;

    private WdThemeColorIndex(int v) {
        this.value = v;
    }

    public static final Parcelable.Creator<WdThemeColorIndex> CREATOR = new Parcelable.Creator<WdThemeColorIndex>() {

        public WdThemeColorIndex createFromParcel(Parcel source) {
            return fromOrdinal(source.readInt());
        }

        public WdThemeColorIndex[] newArray(int size) {
            return new WdThemeColorIndex[size];
        }
    };

    /**
     * An int outside 0..16 makes values()[i] throw ArrayIndexOutOfBoundsException instead of
     * returning null.
     */
    static WdThemeColorIndex fromOrdinal(int i) {
        return values()[i];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The number given in the declaration, which differs from the ordinal written to the parcel.
     */
    public int getValue() {
        return this.value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

}
