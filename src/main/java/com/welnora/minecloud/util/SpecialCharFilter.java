/*
 * Returning null tells the text field to keep the typed or pasted text as it is. Only when a
 * forbidden character occurs does it return a copy without those characters, so "a/b:c" becomes
 * "abc".
 */
package com.welnora.minecloud.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An input filter that drops characters not allowed in names: \ / : * ? " < > | and line
 * breaks.
 */
public class SpecialCharFilter implements InputFilter {

    private static final String SPECIAL = "\\/:*?\"<>|\r\n";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            if (SPECIAL.indexOf(source.charAt(i)) >= 0) {
                // The builder is created at the first forbidden character and starts with the
                // clean prefix before it.
                if (sb == null) {
                    sb = new StringBuilder(source.subSequence(start, i));
                }
            } else if (sb != null) {
                sb.append(source.charAt(i));
            }
        }
        return sb == null ? null : sb.toString();
    }
}
