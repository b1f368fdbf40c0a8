// Stand-in for the OpenIM chat SDK (not served): a message body.
package com.alibaba.mobileim.conversation;

public class YWMessageBody {
    private final String content;

    YWMessageBody(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
