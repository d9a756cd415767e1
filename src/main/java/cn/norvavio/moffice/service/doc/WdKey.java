/*
 * Maps keyboard keys to integer codes and lets each constant travel inside an Android Parcel. Each
 * constant carries a code read through getValue. Across a parcel, however, the constant travels as
 * its ordinal: writeToParcel writes ordinal() and the CREATOR reads that int back through
 * fromOrdinal, which indexes ORDINAL_TABLE. Decoding is therefore correct only while the table
 * lists every constant in declaration order.
 */
package cn.norvavio.moffice.service.doc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Codes are not unique: wdKeyCommand and wdKeyControl share 512, and wdKeyAlt and wdKeyOption
 * share 1024, so a code alone cannot pick out a single constant.
 */
public enum WdKey implements Parcelable {
    
    wdKey0(48),

    wdKey1(49),

    wdKey2(50),

    wdKey3(51),

    wdKey4(52),

    wdKey5(53),

    wdKey6(54),

    wdKey7(55),

    wdKey8(56),

    wdKey9(57),

    wdKeyA(65),

    wdKeyAlt(1024),

    wdKeyB(66),

    wdKeyBackSingleQuote(192),

    wdKeyBackSlash(220),

    wdKeyBackspace(8),

    wdKeyC(67),

    wdKeyCloseSquareBrace(221),

    wdKeyComma(188),

    wdKeyCommand(512),

    wdKeyControl(512),

    wdKeyD(68),

    wdKeyDelete(46),

    wdKeyE(69),

    wdKeyEnd(35),

    wdKeyEquals(187),

    wdKeyEsc(27),

    wdKeyF(70),

    wdKeyF1(112),

    wdKeyF10(121),

    wdKeyF11(122),

    wdKeyF12(123),

    wdKeyF13(124),

    wdKeyF14(125),

    wdKeyF15(126),

    wdKeyF16(127),

    wdKeyF2(113),

    wdKeyF3(114),

    wdKeyF4(115),

    wdKeyF5(116),

    wdKeyF6(117),

    wdKeyF7(118),

    wdKeyF8(119),

    wdKeyF9(120),

    wdKeyG(71),

    wdKeyH(72),

    wdKeyHome(36),

    wdKeyHyphen(189),

    wdKeyI(73),

    wdKeyInsert(45),

    wdKeyJ(74),

    wdKeyK(75),

    wdKeyL(76),

    wdKeyM(77),

    wdKeyN(78),

    wdKeyNumeric0(96),

    wdKeyNumeric1(97),

    wdKeyNumeric2(98),

    wdKeyNumeric3(99),

    wdKeyNumeric4(100),

    wdKeyNumeric5(101),

    wdKeyNumeric5Special(12),

    wdKeyNumeric6(102),

    wdKeyNumeric7(103),

    wdKeyNumeric8(104),

    wdKeyNumeric9(105),

    wdKeyNumericAdd(107),

    wdKeyNumericDecimal(110),

    wdKeyNumericDivide(111),

    wdKeyNumericMultiply(106),

    wdKeyNumericSubtract(109),

    wdKeyO(79),

    wdKeyOpenSquareBrace(219),

    wdKeyOption(1024),

    wdKeyP(80),

    wdKeyPageDown(34),

    wdKeyPageUp(33),

    wdKeyPause(19),

    wdKeyPeriod(190),

    wdKeyQ(81),

    wdKeyR(82),

    wdKeyReturn(13),

    wdKeyS(83),

    wdKeyScrollLock(145),

    wdKeySemiColon(186),

    wdKeyShift(256),

    wdKeySingleQuote(222),

    wdKeySlash(191),

    wdKeySpacebar(32),

    wdKeyT(84),

    wdKeyTab(9),

    wdKeyU(85),

    wdKeyV(86),

    wdKeyW(87),

    wdKeyX(88),

    wdKeyY(89),

    wdKeyZ(90),

    wdNoKey(255);
    
    /**
     * Position i must hold the constant whose ordinal() is i. For example, wdKeyA is eleventh, so
     * it is stored at index 10 and written to a parcel as 10, not as its code 65. Adding, removing
     * or reordering constants requires the same edit here.
     */
    private static WdKey[] ORDINAL_TABLE = new WdKey[] 
    {
    wdKey0, 
    wdKey1, 
    wdKey2, 
    wdKey3, 
    wdKey4, 
    wdKey5, 
    wdKey6, 
    wdKey7, 
    wdKey8, 
    wdKey9, 
    wdKeyA, 
    wdKeyAlt, 
    wdKeyB, 
    wdKeyBackSingleQuote, 
    wdKeyBackSlash, 
    wdKeyBackspace, 
    wdKeyC, 
    wdKeyCloseSquareBrace, 
    wdKeyComma, 
    wdKeyCommand, 
    wdKeyControl, 
    wdKeyD, 
    wdKeyDelete, 
    wdKeyE, 
    wdKeyEnd, 
    wdKeyEquals, 
    wdKeyEsc, 
    wdKeyF, 
    wdKeyF1, 
    wdKeyF10, 
    wdKeyF11, 
    wdKeyF12, 
    wdKeyF13, 
    wdKeyF14, 
    wdKeyF15, 
    wdKeyF16, 
    wdKeyF2, 
    wdKeyF3, 
    wdKeyF4, 
    wdKeyF5, 
    wdKeyF6, 
    wdKeyF7, 
    wdKeyF8, 
    wdKeyF9, 
    wdKeyG, 
    wdKeyH, 
    wdKeyHome, 
    wdKeyHyphen, 
    wdKeyI, 
    wdKeyInsert, 
    wdKeyJ, 
    wdKeyK, 
    wdKeyL, 
    wdKeyM, 
    wdKeyN, 
    wdKeyNumeric0, 
    wdKeyNumeric1, 
    wdKeyNumeric2, 
    wdKeyNumeric3, 
    wdKeyNumeric4, 
    wdKeyNumeric5, 
    wdKeyNumeric5Special, 
    wdKeyNumeric6, 
    wdKeyNumeric7, 
    wdKeyNumeric8, 
    wdKeyNumeric9, 
    wdKeyNumericAdd, 
    wdKeyNumericDecimal, 
    wdKeyNumericDivide, 
    wdKeyNumericMultiply, 
    wdKeyNumericSubtract, 
    wdKeyO, 
    wdKeyOpenSquareBrace, 
    wdKeyOption, 
    wdKeyP, 
    wdKeyPageDown, 
    wdKeyPageUp, 
    wdKeyPause, 
    wdKeyPeriod, 
    wdKeyQ, 
    wdKeyR, 
    wdKeyReturn, 
    wdKeyS, 
    wdKeyScrollLock, 
    wdKeySemiColon, 
    wdKeyShift, 
    wdKeySingleQuote, 
    wdKeySlash, 
    wdKeySpacebar, 
    wdKeyT, 
    wdKeyTab, 
    wdKeyU, 
    wdKeyV, 
    wdKeyW, 
    wdKeyX, 
    wdKeyY, 
    wdKeyZ, 
    wdNoKey
    };
    
    /**
     * Set once by the constructor and never changed; it is the only per-constant state.
     */
    private int value;
    
    private WdKey(int v){
        this.value = v;
    }
    
    /**
     * Parcelable requires a static field named CREATOR for a type to be read back from a Parcel.
     */
    public static final Parcelable.Creator<WdKey> CREATOR = new Parcelable.Creator<WdKey>(){
        
        public WdKey createFromParcel(Parcel source){
            // Reads the ordinal written by writeToParcel, so the writing and reading sides must
            // share the same constant order.
            return fromOrdinal(source.readInt());
        }

        public WdKey[] newArray(int size) {
            return new WdKey[size];
        }
    };
    
    /**
     * Any index outside 0 to 96 throws ArrayIndexOutOfBoundsException rather than returning a
     * default such as wdNoKey.
     */
    static WdKey fromOrdinal(int i){
        return ORDINAL_TABLE[i];
    }

    @Override
    public int describeContents() {
        // Zero reports that the parcel holds no file descriptors.
        return 0;
    }

    public int getValue(){
        return this.value;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not the code, so a reader must map it back through fromOrdinal
        // rather than treat it as a key code.
        dest.writeInt(this.ordinal());
    }

}
