/*
 * Names the kinds of tracked document changes, each with a numeric code, and makes them
 * parcelable. The code sits in a private field exposed by getValue. Parceling sends ordinal() and
 * reading looks the int up in ORDINAL_TABLE, so the table must mirror declaration order exactly.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Parcel;
import android.os.Parcelable;

public enum WdRevisionType implements Parcelable {
    
    wdNoRevision(0),

    wdRevisionCellDeletion(17),

    wdRevisionCellInsertion(16),

    wdRevisionCellMerge(18),

    wdRevisionCellSplit(19),

    wdRevisionConflict(7),

    wdRevisionConflictDelete(21),

    wdRevisionConflictInsert(20),

    wdRevisionDelete(2),

    wdRevisionDisplayField(5),

    wdRevisionInsert(1),

    wdRevisionMovedFrom(14),

    wdRevisionMovedTo(15),

    wdRevisionParagraphNumber(4),

    wdRevisionParagraphProperty(10),

    wdRevisionProperty(3),

    wdRevisionReconcile(6),

    wdRevisionReplace(9),

    wdRevisionSectionProperty(12),

    wdRevisionStyle(8),

    wdRevisionStyleDefinition(13),

    wdRevisionTableProperty(11);
    
    /**
     * Kept in declaration order, which is not code order. wdRevisionDelete is ninth, so it sits at
     * index 8 while its code is 2; a parcel carries 8.
     */
    private static WdRevisionType[] ORDINAL_TABLE = new WdRevisionType[]
    {
    wdNoRevision, 
    wdRevisionCellDeletion, 
    wdRevisionCellInsertion, 
    wdRevisionCellMerge, 
    wdRevisionCellSplit, 
    wdRevisionConflict, 
    wdRevisionConflictDelete, 
    wdRevisionConflictInsert, 
    wdRevisionDelete, 
    wdRevisionDisplayField, 
    wdRevisionInsert, 
    wdRevisionMovedFrom, 
    wdRevisionMovedTo, 
    wdRevisionParagraphNumber, 
    wdRevisionParagraphProperty, 
    wdRevisionProperty, 
    wdRevisionReconcile, 
    wdRevisionReplace, 
    wdRevisionSectionProperty, 
    wdRevisionStyle, 
    wdRevisionStyleDefinition, 
    wdRevisionTableProperty
    };
    
    private int value;
    
    private WdRevisionType(int v){
        this.value = v;
    }
    
    public static final Parcelable.Creator<WdRevisionType> CREATOR = new Parcelable.Creator<WdRevisionType>(){
        
        public WdRevisionType createFromParcel(Parcel source){
            // Decodes by position, so a sender built with a different constant order would be read
            // as the wrong revision type.
            return fromOrdinal(source.readInt());
        }

        public WdRevisionType[] newArray(int size) {
            return new WdRevisionType[size];
        }
    };
    
    static WdRevisionType fromOrdinal(int i){
        // Ordinals run 0 to 21; any other int from the parcel throws
        // ArrayIndexOutOfBoundsException.
        return ORDINAL_TABLE[i];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getValue(){
        return this.value;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The receiving side rebuilds the constant from this position through the CREATOR, not
        // from getValue.
        dest.writeInt(this.ordinal());
    }
}
