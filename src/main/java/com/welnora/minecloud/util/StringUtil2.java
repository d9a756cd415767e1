package com.welnora.minecloud.util;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Empty checks and the e-mail form of an account.
 */
public class StringUtil2 {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private StringUtil2() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptyList(Collection<?> list) {
        return isEmpty(list);
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL_PATTERN.matcher(s.trim()).matches();
    }

    public static boolean isValidEmail(String s) {
        return isEmail(s);
    }

    /**
     * Accounts are a phone number (digits, optionally with a leading "+") or an e-mail address.
     */
    public static boolean isNotPhoneNumber(String account) {
        return account == null || !account.matches("\\+?\\d+");
    }
}
