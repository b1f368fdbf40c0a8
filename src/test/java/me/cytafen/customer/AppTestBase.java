/*
 * Base for the app's Robolectric tests: it starts one shop server and points the app at it before
 * each test. It also keeps the main looper running after each test so late answers stay in the
 * test that caused them. Every wait goes through waitFor, which idles the main looper so callbacks
 * posted from HTTP threads can run. The remaining helpers store a logged-in user, read toasts and
 * started activities, and gather the visible text of a view tree.
 */
package me.cytafen.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import java.util.concurrent.Callable;

import me.cytafen.customer.bean.User;
import me.cytafen.customer.util.UserPrefs;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import shopserver.ShopServer;

/** Starts the local shop server once, points the app at it and offers waits on its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by all tests and started once, on the first test that finds it null; its state, such
     * as users and orders, carries from test to test.
     */
    protected static ShopServer server;

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            // Later tests see a non-null server and reuse it.
            server = ShopServer.start(0);
        }
        // Set before every test, so each activity built in the test sees the server's URL.
        System.setProperty("shop.api.url", server.baseUrl());
        WXAppStandIn.reset();
    }

    /** Lets the requests a test left running answer within that test, not the next one. */
    @After
    public void letRequestsFinish() {
        // Without this, a request a test started but did not wait for could answer during the next
        // test and change what that test sees.
        settle();
    }

    /** Runs the main looper until the condition holds, while the HTTP threads answer. */
    protected static void waitFor(Callable<Boolean> condition) {
        // The deadline is 10 seconds; after that the loop ends and fail() reports the timeout.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs everything posted to the main looper so far, including HTTP callbacks,
                // before the condition is checked. Even a condition that already holds gets one
                // idle pass first.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Gives the HTTP threads time to answer between looper passes.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition, including InterruptedException from sleep,
            // become assertion failures. Errors thrown inside callbacks are not Exceptions and
            // pass through unchanged.
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Lets pending requests finish for a moment when nothing visible is awaited. */
    protected static void settle() {
        // The condition turns true only after 600 ms, so the looper keeps idling for that long;
        // this is well inside waitFor's 10-second limit, so settle never fails.
        final long until = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Logs the mobile in the way a finished login leaves the app: user, secret and flag stored. */
    protected static User login(String mobile) {
        // The server supplies the user as JSON, and Gson maps it to User. The returned user gives
        // callers the user id.
        User user = new Gson().fromJson(server.user(mobile), User.class);
        UserPrefs.saveUser(RuntimeEnvironment.getApplication(), user);
        UserPrefs.saveEncryptPwd(RuntimeEnvironment.getApplication(), user.getPassword_encrypt());
        UserPrefs.setUserLogined(RuntimeEnvironment.getApplication(), true);
        return user;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // such view exists.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view, joined by new lines. */
    protected static String allText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // INVISIBLE and GONE views are skipped along with their whole subtree, so hidden rows and
        // dialogs add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so typed text is collected too. Empty texts add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in child order, so the output follows the tree's
            // order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
