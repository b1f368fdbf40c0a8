/*
 * Anchored patterns, compiled once and reused, for phone, e-mail and four-digit code checks.
 */
package me.cytafen.customer.util;

import java.util.regex.Pattern;

public class RegexUtils {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /**
     * \w takes letters, digits and underscore, and the domain needs at least one dot, so a@b fails
     * while a.b+c@x-y.cn passes.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern FOUR_DIGITS = Pattern.compile("^\\d{4}$");

    /** An 11-digit mobile number starting with 1. */
    public static boolean isPhone(String text) {
        return PHONE.matcher(text).matches();
    }

    public static boolean isEmail(String text) {
        return EMAIL.matcher(text).matches();
    }

    /** A 4-digit code. */
    public static boolean isFourDigits(String text) {
        return FOUR_DIGITS.matcher(text).matches();
    }
}
