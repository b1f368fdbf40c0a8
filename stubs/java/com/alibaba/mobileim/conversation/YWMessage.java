// Stand-in for the OpenIM chat SDK (not served): a chat message (sub type and body).
package com.alibaba.mobileim.conversation;

public class YWMessage {
    private final int subType;
    private final YWMessageBody body;

    YWMessage(int subType, YWMessageBody body) {
        this.subType = subType;
        this.body = body;
    }

    public int getSubType() {
        return subType;
    }

    public YWMessageBody getMessageBody() {
        return body;
    }
}
