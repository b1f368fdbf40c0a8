/*
 * Holds one shared IWXAPI, created and registered by init or on first use. shareToWx builds a
 * web-page message with a title, a description and an optional thumbnail, and sendReq passes it to
 * the WeChat app. The caller picks the chat or moments scene with an int.
 */
package me.cytafen.customer.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shares a web page to WeChat, to a friend or to the moments.
 */
public class ShareUtil {

    /** The same app id that WxRegister registers. */
    private static final String APP_ID = "YOUR_WX_APP_ID";

    private static IWXAPI api;

    /** Creates the WeChat API and registers the app id. */
    public static void init(Context context) {
        // Calling init again replaces the shared api with one built on the new context.
        api = WXAPIFactory.createWXAPI(context, APP_ID);
        api.registerApp(APP_ID);
    }

    /**
     * @param to          0 to a friend, 1 to the moments
     * @param transaction tag of the request
     * @param thumb       thumbnail, may be null
     */
    public static void shareToWx(Context context, int to, String url, String title, String transaction,
                                 String description, Bitmap thumb) {
        if (api == null) {
            // Sets up lazily, so shareToWx works without an earlier init call.
            init(context);
        }
        WXWebpageObject webpage = new WXWebpageObject(url);
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        if (thumb != null) {
            message.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = message;
        // Only 1 selects the moments; every other value, not just 0, goes to a chat.
        req.scene = to == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
