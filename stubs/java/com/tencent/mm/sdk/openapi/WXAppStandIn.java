// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served): test control of the WeChat app it plays (pay answer, last request).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAppStandIn {
    static boolean sPaid;
    static BaseReq sLastRequest;

    /** true: the next payments are paid; false (default): the user cancels them. */
    public static void setPayAnswer(boolean paid) {
        sPaid = paid;
    }

    /** The last request sent to WeChat, or null. */
    public static BaseReq lastRequest() {
        return sLastRequest;
    }

    public static void reset() {
        sPaid = false;
        sLastRequest = null;
    }
}
