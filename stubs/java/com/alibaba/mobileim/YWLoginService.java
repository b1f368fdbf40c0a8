// Stand-in for the OpenIM chat SDK (not served): login and logout; both succeed at once.
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;

public class YWLoginService {
    YWLoginService() {
    }

    /** Stores the account and calls back onSuccess. */
    public void login(h param, IWxCallback callback) {
        // Succeeds before returning, with no server round trip as in OpenIM.
        com.alibaba.mobileim.utility.c.store(param.userId, param.password);
        callback.onSuccess();
    }

    /** Clears the stored account and calls back onSuccess. */
    public void logout(IWxCallback callback) {
        com.alibaba.mobileim.utility.c.store("", "");
        callback.onSuccess();
    }
}
