// Stand-in for the OpenIM chat SDK (not served): result callback of login, logout and message sending.
package com.alibaba.mobileim.channel.event;

public interface IWxCallback {
    void onSuccess(Object... result);

    void onError(int code, String info);

    void onProgress(int progress);
}
