/*
 * Whitespace counts as content: " " is neither null nor empty.
 */
package me.cytafen.customer.util;

public class StringUtils {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
