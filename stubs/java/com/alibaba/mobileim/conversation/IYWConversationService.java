// Stand-in for the OpenIM chat SDK (not served): the conversation service of a kit.
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.IYWP2PPushListener;

public interface IYWConversationService {
    void addP2PPushListener(IYWP2PPushListener listener);

    void removeP2PPushListener(IYWP2PPushListener listener);

    YWConversation getConversation(EServiceContact contact);
}
