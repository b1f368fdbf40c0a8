// Stand-in for the OpenIM chat SDK (not served): connection state listener (code -3: signed in on another device).
package com.alibaba.mobileim.login;

public interface IYWConnectionListener {
    void onReConnecting();

    void onReConnected();

    void onDisconnect(int code, String info);
}
