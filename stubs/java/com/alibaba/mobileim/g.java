// Stand-in for the OpenIM chat SDK (not served): the IM core of a kit, holding its connection listeners.
package com.alibaba.mobileim;

import com.alibaba.mobileim.login.IYWConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class g {
    private final List<IYWConnectionListener> listeners = new ArrayList<>();

    g() {
    }

    /** Adds a connection listener. */
    public void a(IYWConnectionListener listener) {
        listeners.add(listener);
    }

    /** Removes a connection listener. */
    public void b(IYWConnectionListener listener) {
        listeners.remove(listener);
    }

    /** Test hook: the connection drops with this code (-3: signed in on another device). */
    public void disconnect(int code, String info) {
        for (IYWConnectionListener listener : listeners) {
            listener.onDisconnect(code, info);
        }
    }
}
