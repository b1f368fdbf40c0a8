// Stand-in for the OpenIM chat SDK (not served): registration of the auto-login callback.
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.ArrayList;
import java.util.List;

public class f {
    private static final List<IWxCallback> sAutoLoginCallbacks = new ArrayList<>();

    /** Keeps the callback for automatic logins; the stand-in never logs in by itself. */
    public static void a(IWxCallback callback) {
        sAutoLoginCallbacks.add(callback);
    }
}
