/*
 * Downloads one image on the AsyncTask worker thread and decodes it. It shrinks the image so its
 * longer side is at most THUMB_SIZE pixels, then passes the result to DownLoadCallBack.onResult on
 * the main thread. An IOException or data that cannot be decoded yields null, and the connection
 * is disconnected in finally whenever it was opened.
 */
package me.cytafen.customer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture at the URL given to execute() as a small bitmap (the share thumbnail) and
 * hands it to the callback, null when it cannot be loaded.
 */
public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

    private static final int THUMB_SIZE = 100;

    private final Context context;
    private final DownLoadCallBack callBack;

    public BitmapLoadTask(Context context, DownLoadCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Both timeouts are 8 seconds, so a stalled server ends in an IOException and a null
            // result.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return null;
            }
            // The scale is capped at 1, so small images are never enlarged. For example, 400x200
            // gives 100/400 = 0.25 and a 100x50 thumbnail, while 80x60 gives 1 and keeps its size.
            float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            // Math.max keeps each side at least 1 pixel: 1000x3 scales the 3 to 0.3, which rounds
            // to 0 and is raised to 1.
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callBack.onResult(bitmap);
    }

    public interface DownLoadCallBack {
        void onResult(Bitmap bitmap);
    }
}
