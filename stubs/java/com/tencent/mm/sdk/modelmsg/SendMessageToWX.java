// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served): the share request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Lacks the WeChat SDK's SendMessageToWX.Resp class.
 */
public class SendMessageToWX {

    public static class Req extends BaseReq {
        /** To a friend's chat. */
        public static final int WXSceneSession = 0;
        /** To the moments timeline. */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
