/*
 * Checks the My tab's feedback, help, service agreement and About entries by running the real
 * screens under Robolectric against the server field of AppTestBase. Each flow clicks a menu view,
 * takes the intent that click recorded, checks its target class and builds that activity from it,
 * so extras pass on as in the app. Feedback tests read what reached the server through
 * server.feedback(), a list shared by all tests, so they count by user id and each uses its own
 * phone number. The TopBar test builds the widget directly to check title text and sp scaling.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import me.cytafen.customer.bean.User;
import me.cytafen.customer.ui.activity.AboutUsActivity;
import me.cytafen.customer.ui.activity.FeedbackActivity;
import me.cytafen.customer.ui.activity.HelpActivity;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.ProtocolActivity;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.DensityUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Feedback, and the help, service agreement and About pages. */
public class ProfileTest extends AppTestBase {

    /**
     * Builds MainActivity through create, start and resume with item_position 3, so it opens on
     * the tab whose menu holds the feedback, help and About entries clicked below.
     */
    private static MainActivity myTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("item_position", 3);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Clicks the view and returns the activity it started, checked to be of the given class. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        // The click has to come first, because it is what records the intent that nextStarted
        // returns; the class check then fails with both names before a wrong activity is built.
        from.findViewById(id).performClick();
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String title(Activity activity, int topBarId) {
        // Takes the third child (index 2) of the top bar as its title TextView, the same position
        // the TopBar test reads.
        ViewGroup topBar = (ViewGroup) activity.findViewById(topBarId);
        return ((TextView) topBar.getChildAt(2)).getText().toString();
    }

    /**
     * Counts only this user's entries, because server.feedback() also holds what other tests sent;
     * with two earlier entries from other users and none from this one it returns 0.
     */
    private static int feedbackFrom(String userId) {
        int n = 0;
        for (JsonObject f : server.feedback()) {
            if (f.get("user_id").getAsString().equals(userId)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void sendsFeedbackFromMyTab() {
        final User user = login("13911200001");
        final FeedbackActivity feedback = open(myTab(), R.id.more_menu_layout_feedback, FeedbackActivity.class);
        // The form fills the contact from the logged-in user's mobile, so only the content has to
        // be typed.
        assertEquals("13911200001", text(feedback, R.id.feedback_et_contact));
        type(feedback, R.id.feedback_et_content, "香蕉很新鲜");
        feedback.findViewById(R.id.feedback_btn).performClick();
        // Waiting until the screen finishes lets the send complete before the toast and the
        // server's list are read.
        waitFor(feedback::isFinishing);

        assertEquals("感谢您的宝贵意见", toast());
        JsonObject last = server.feedback().get(server.feedback().size() - 1);
        assertEquals(user.getUser_id(), last.get("user_id").getAsString());
        assertEquals("13911200001", last.get("contact").getAsString());
        assertEquals("香蕉很新鲜", last.get("content").getAsString());
    }

    /**
     * Checks are met in order: empty content, then empty contact, then a contact that is neither a
     * phone number nor an email; each rejected click leaves the screen open and sends nothing.
     */
    @Test
    public void feedbackContactMustBePhoneOrEmail() {
        User user = login("13911200002");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_btn).performClick();
        assertEquals("请输入你的建议", toast());
        type(feedback, R.id.feedback_et_content, "请多上新品");
        type(feedback, R.id.feedback_et_contact, "");
        feedback.findViewById(R.id.feedback_btn).performClick();
        assertEquals("请输入您的联系方式", toast());
        // Rejected: ten digits, eleven digits not starting with 1, an @ with no domain, a domain
        // with no dot, and non-Latin text.
        for (String bad : new String[]{"1391120000", "23911200002", "buyer@", "buyer@shop", "买家"}) {
            type(feedback, R.id.feedback_et_contact, bad);
            feedback.findViewById(R.id.feedback_btn).performClick();
            assertEquals(bad, "请输入正确的联系方式", toast());
        }
        // Letting pending work run first means a request sent by mistake would be counted by the
        // check below.
        settle();
        assertEquals(0, feedbackFrom(user.getUser_id()));
        assertFalse(feedback.isFinishing());

        type(feedback, R.id.feedback_et_contact, "buyer.one@mail.example.com");
        feedback.findViewById(R.id.feedback_btn).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(1, feedbackFrom(user.getUser_id()));
    }

    /** The top bar built in code takes a title; a title size given in sp is scaled once. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void topBarBuiltInCodeOrWithATitleSize() {
        // At xhdpi the density is 2, so a size scaled twice would be double (80 px instead of
        // about 40 for 20 sp) and fail the 0.5 px tolerance.
        Context app = RuntimeEnvironment.getApplication();
        TopBar bar = new TopBar(app);
        bar.setTitleText("帮助中心");
        TextView title = (TextView) bar.getChildAt(2);
        assertEquals("帮助中心", title.getText().toString());
        assertEquals(DensityUtil.sp2px(app, 20), title.getTextSize(), 0.5f);
        // The size arrives as the string 16sp, which the attribute reader turns into pixels; the
        // widget must not scale that value again.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.topBarTitleSize, "16sp").build();
        title = (TextView) new TopBar(app, attrs).getChildAt(2);
        assertEquals(DensityUtil.sp2px(app, 16), title.getTextSize(), 0.5f);
    }

    @Test
    public void helpAgreementAndAboutPages() {
        MainActivity main = myTab();
        HelpActivity help = open(main, R.id.more_menu_layout_help, HelpActivity.class);
        assertEquals("帮助中心", title(help, R.id.web_top));
        WebView helpWeb = (WebView) help.findViewById(R.id.web_webview);
        assertEquals("http://service.example/help.php", shadowOf(helpWeb).getLastLoadedUrl());

        AboutUsActivity about = open(main, R.id.more_menu_layout_about_us, AboutUsActivity.class);
        assertEquals(" 示例商店 V1.0", text(about, R.id.about_us_tv_version));
        about.findViewById(R.id.about_us_layout_call).performClick();
        // The call entry uses ACTION_DIAL, which shows the dialer with the number and needs no
        // call permission.
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4001234567"), dial.getData());

        ProtocolActivity protocol = open(about, R.id.about_us_layout_protocol, ProtocolActivity.class);
        assertEquals("服务协议", title(protocol, R.id.web_top));
        WebView protocolWeb = (WebView) protocol.findViewById(R.id.web_webview);
        assertEquals("http://service.example/xieyi.html", shadowOf(protocolWeb).getLastLoadedUrl());
    }
}
