// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served): a message shared to WeChat.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * IMediaObject is empty here; the SDK's declares serialize, type and checkArgs.
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** Stores the picture as JPEG bytes in thumbData. */
    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    /** The content of a message (a web page here). */
    public interface IMediaObject {
    }
}
