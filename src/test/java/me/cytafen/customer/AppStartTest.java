/*
 * Starts the app the way the launcher would and checks that its first screen fills with data from
 * the local shop server. The launcher activity is resolved from the package's launch intent and
 * not named in code, so the test follows whatever the manifest declares. It waits until two
 * server-supplied texts appear and then checks the two tab labels. Last, it draws the window into
 * a PNG and prints every visible text, for inspection outside the test.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import me.cytafen.customer.app.MyApplication;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the launcher activity the manifest names, with its Application, against
 * the local server, leaves a screenshot of the first screen in target/ and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsHomeFromServerWithItsTabs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Fails early when the manifest's Application class is not MyApplication, since the rest
        // of the run relies on that setup.
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names its activity only by class name, so the class is loaded by name
        // and narrowed to Activity; Robolectric needs the class.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume and makes the window visible, so the decor
        // view has a size when it is drawn later.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final View root = activity.getWindow().getDecorView();
        // Both texts must appear, not just one, because the screen fills in as separate server
        // answers arrive.
        waitFor(() -> allText(root).contains("烟台红富士") && allText(root).contains("当季鲜果"));

        assertEquals("首页", text(activity, R.id.main_tv_home));
        assertEquals("购物车", text(activity, R.id.main_tv_shopping_cart));

        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode on the class
        // is what makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist there.
        File shot = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        System.out.println(allText(root));
    }
}
