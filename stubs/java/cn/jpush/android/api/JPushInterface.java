// Stand-in for the JPush push SDK (not served): init, setAlias and the notification intent names.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;

/**
 * Records the app and the alias; a push arrives as a broadcast with these action and extra names,
 * which the app's JpushReceiver is declared for.
 */
public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static Context sContext;
    private static String sAlias = "";

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** Sets the alias ("" clears it) and answers success at once. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        // Answers 0 at once on the caller's thread; JPush registers the alias with its server and
        // answers later.
        sAlias = alias == null ? "" : alias;
        if (callback != null) {
            callback.gotResult(0, sAlias, Collections.<String>emptySet());
        }
    }
}
