// Stand-in for the OpenIM chat SDK (not served): a conversation with one contact.
package com.alibaba.mobileim.conversation;

public class YWConversation {
    private final EServiceContact contact;
    private final YWMessageSender sender = new YWMessageSender();

    public YWConversation(EServiceContact contact) {
        this.contact = contact;
    }

    /** The message sender of this conversation. */
    public YWMessageSender f() {
        return sender;
    }
}
