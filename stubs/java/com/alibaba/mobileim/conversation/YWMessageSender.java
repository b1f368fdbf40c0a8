// Stand-in for the OpenIM chat SDK (not served): the sender of a conversation; every send succeeds.
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

public class YWMessageSender {
    YWMessageSender() {
    }

    /** Sends the message and calls back onSuccess. */
    public void a(YWMessage message, long timeout, IWxCallback callback) {
        // Always succeeds at once, unlike OpenIM's networked send.
        callback.onSuccess();
    }
}
