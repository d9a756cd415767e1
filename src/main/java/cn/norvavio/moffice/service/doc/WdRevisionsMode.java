/*
 * Lists three revision display modes as a parcelable enum that is written as its ordinal and read
 * back through a lookup table in declaration order.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Parcel;
import android.os.Parcelable;

public enum WdRevisionsMode implements Parcelable {

    wdBalloonRevisions(0),

    wdInLineRevisions(1),

    wdMixedRevisions(2);
    
    /**
     * Here each ordinal happens to equal its code (0, 1, 2), but decoding uses only the ordinal,
     * so that equality is not relied on.
     */
    private static WdRevisionsMode[] ORDINAL_TABLE = new WdRevisionsMode[]
    {
    wdBalloonRevisions, 
    wdInLineRevisions, 
    wdMixedRevisions
    };
    
    private int value;

    private WdRevisionsMode(int v) {
        this.value = v;
    }

    public static final Parcelable.Creator<WdRevisionsMode> CREATOR = new Parcelable.Creator<WdRevisionsMode>() {

        public WdRevisionsMode createFromParcel(Parcel source) {
            return fromOrdinal(source.readInt());
        }

        public WdRevisionsMode[] newArray(int size) {
            return new WdRevisionsMode[size];
        }
    };

    static WdRevisionsMode fromOrdinal(int i) {
        // An int other than 0, 1 or 2 throws ArrayIndexOutOfBoundsException.
        return ORDINAL_TABLE[i];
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
