// Stand-in for the OpenIM chat SDK (not served): a custom message body (transparent flag 1: not shown, read by the app).
package com.alibaba.mobileim.conversation;

public class YWCustomMessageBody extends YWMessageBody {
    private final int transparentFlag;

    YWCustomMessageBody(String content, int transparentFlag) {
        super(content);
        this.transparentFlag = transparentFlag;
    }

    public int getTransparentFlag() {
        return transparentFlag;
    }
}
