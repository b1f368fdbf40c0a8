/*
 * Turns product drawables into bitmaps and inserts them into the device's media store one by one,
 * on the calling thread, then reports the outcome in a single toast. Each title is the product
 * name with a 1-based index, and the product title is each image's description.
 */
package me.cytafen.customer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.List;

import me.cytafen.customer.bean.Product;

/**
 * Saves a product's pictures to the gallery.
 */
public class ProductImageSaver {

    private final Context context;

    public ProductImageSaver(Context context) {
        this.context = context;
    }

    /** The drawable as a bitmap: its own bitmap, or the drawable drawn at its size. */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, are drawn
        // into a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Inserts each bitmap into the gallery, named after the product, and tells the user. */
    public void saveImages(List<Bitmap> bitmaps, Product product) {
        int saved = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            String title = product.getProduct_name() + "_" + (i + 1);
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmaps.get(i),
                    title, product.getProduct_title());
            // insertImage returns null when the insert fails.
            if (url != null) {
                saved++;
            }
        }
        // Only a full count shows the success message; a single failure shows the failure message.
        // An empty list counts as all saved.
        if (saved == bitmaps.size()) {
            Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }
}
