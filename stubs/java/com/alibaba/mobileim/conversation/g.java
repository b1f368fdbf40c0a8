// Stand-in for the OpenIM chat SDK (not served): message builders.
package com.alibaba.mobileim.conversation;

public class g {
    private static final int SUB_TYPE_TEXT = 0;
    private static final int SUB_TYPE_PRODUCT = 1;

    /** A product message carrying the product id. */
    public static YWMessage d(String productId) {
        return new YWMessage(SUB_TYPE_PRODUCT, new YWCustomMessageBody(productId, 0));
    }

    /** A text message. */
    public static YWMessage e(String text) {
        return new YWMessage(SUB_TYPE_TEXT, new YWMessageBody(text));
    }
}
