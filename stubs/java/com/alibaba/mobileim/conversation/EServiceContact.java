// Stand-in for the OpenIM chat SDK (not served): a customer-service contact (account id and group id).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.contact.IYWContact;

public class EServiceContact implements IYWContact {
    private final String userId;
    private final int groupId;

    public EServiceContact(String userId, int groupId) {
        this.userId = userId;
        this.groupId = groupId;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
