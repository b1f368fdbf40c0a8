/*
 * Formats and rounds money values half up to two decimals, always with US symbols, so the decimal
 * separator is a dot whatever the device locale.
 */
package me.cytafen.customer.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Money and number formatting.
 */
public class NumberUtils {

    /** Two decimals, e.g. 12.5 gives "12.50". */
    public static String formatPrice(double value) {
        return format("0.00", value);
    }

    /** Up to two decimals without trailing zeros, e.g. 12.5 gives "12.5" and 5.0 gives "5". */
    public static String formatNumber(double value) {
        return format("0.##", value);
    }

    /** Rounded half up to two decimals. */
    public static double round(double value) {
        // BigDecimal.valueOf goes through the double's shortest text, so 2.675 rounds to 2.68
        // rather than to the 2.67 its binary value would give.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static String format(String pattern, double value) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(BigDecimal.valueOf(value));
    }
}
