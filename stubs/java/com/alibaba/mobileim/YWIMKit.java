// Stand-in for the OpenIM chat SDK (not served): the kit of one user: login, conversations, chat screen, notification settings.
package com.alibaba.mobileim;

import android.content.Intent;

import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWConversation;

import java.util.ArrayList;
import java.util.List;

public class YWIMKit {
    private final String userId;
    private final String appKey;
    private final YWLoginService loginService = new YWLoginService();
    private final g imCore = new g();
    private boolean enableNotification;
    private String appName;
    private int resId;
    private Intent notificationIntent;

    private final IYWConversationService conversationService = new IYWConversationService() {
        // Listeners are kept but never called in this stub, so no one-to-one message ever arrives;
        // in OpenIM they receive incoming messages.
        private final List<IYWP2PPushListener> pushListeners = new ArrayList<>();

        @Override
        public void addP2PPushListener(IYWP2PPushListener listener) {
            pushListeners.add(listener);
        }

        @Override
        public void removeP2PPushListener(IYWP2PPushListener listener) {
            pushListeners.remove(listener);
        }

        @Override
        public YWConversation getConversation(EServiceContact contact) {
            return new YWConversation(contact);
        }
    };

    YWIMKit(String userId, String appKey) {
        this.userId = userId;
        this.appKey = appKey;
    }

    public void setEnableNotification(boolean enable) {
        enableNotification = enable;
    }

    public void setAppName(String name) {
        appName = name;
    }

    public void setResId(int id) {
        resId = id;
    }

    public void setNotificationIntent(Intent intent) {
        notificationIntent = intent;
    }

    /** The chat screen with no contact chosen. */
    public Intent getConversationActivityIntent() {
        return new Intent(c.application(), ChattingActivity.class);
    }

    /** The chat screen with this contact. */
    public Intent getChattingActivityIntent(EServiceContact contact) {
        Intent intent = new Intent(c.application(), ChattingActivity.class);
        intent.putExtra(ChattingActivity.EXTRA_CONTACT_ID, contact.getUserId());
        return intent;
    }

    public YWLoginService getLoginService() {
        return loginService;
    }

    public IYWConversationService getConversationService() {
        return conversationService;
    }

    public g getIMCore() {
        return imCore;
    }
}
