/*
 * Registers the app with the WeChat SDK whenever this broadcast arrives, creating a new API
 * instance each time with a fixed app id string.
 */
package me.cytafen.customer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WxRegister extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);

        api.registerApp("YOUR_WX_APP_ID");
    }
}
