// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Lacks the SDK's isWXAppInstalled, openWXApp and sendResp.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    /** Reads a WeChat response from the intent and passes it on; false when it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
