/*
 * Handles JPush broadcasts and, when the user opens a notification, picks a page from the
 * notification's extras. The extras JSON is read as a map of strings, and its first key decides
 * where to go: a product, an order or a web page, each opened with "from" set to "from_push".
 * Empty extras or an unknown key fall back to MainActivity. MainActivity is started only when it
 * is not already the top activity, which is found by reading the foreground task in
 * getTopActivityName.
 */
package me.cytafen.customer.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.OrderDetailActivity;
import me.cytafen.customer.ui.activity.ProductDetailActivity;
import me.cytafen.customer.ui.activity.WebWithMenuActivity;

public class JpushReceiver extends BroadcastReceiver {
    private static final String TAG = JpushReceiver.class.getSimpleName();

    @Override public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // EXTRA_EXTRA holds the custom key-value JSON sent with the push. Gson turns a null or
            // empty string into a null map, and the check below handles that case.
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            HashMap<String, String> map = new Gson().fromJson(extras, new TypeToken<HashMap<String, String>>() {
            }.getType());
            if (map == null || map.size() == 0) {
                // MainActivity is not restarted when it is already on top. Otherwise CLEAR_TOP
                // removes any activities above an existing instance, and NEW_TASK is required
                // because a receiver's context is not an activity.
                if (!isTopActivity(context, MainActivity.class)) {
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.putExtras(bundle);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(mainIntent);
                }

                return;
            }
            // Only one key is used. With several keys, the key that comes first depends on HashMap
            // iteration order, not on the order in the JSON. For example, extras {"order_sn":"A1"}
            // open OrderDetailActivity with order_sn "A1".
            ArrayList<String> list = new ArrayList<>(map.keySet());
            String moduleKey = list.get(0);
            String moduleValue = map.get(moduleKey);
            switch (moduleKey) {
                case "product_id":
                    Bundle productBundle = new Bundle();
                    productBundle.putString("from", "from_push");
                    productBundle.putString("product_id", moduleValue);
                    ProductDetailActivity.startActivity(context, productBundle);
                    break;
                case "order_sn":
                    Bundle orderBundle = new Bundle();
                    orderBundle.putString("from", "from_push");
                    orderBundle.putString("order_sn", moduleValue);
                    OrderDetailActivity.startActivity(context, orderBundle);
                    break;
                case "url":
                    Bundle urlBundle = new Bundle();
                    urlBundle.putString("from", "from_push");
                    urlBundle.putString("url", moduleValue);
                    WebWithMenuActivity.startActivity(context, urlBundle, false);
                    break;
                // Any other key is handled the same way as empty extras.
                default:
                    if (!isTopActivity(context, MainActivity.class)) {
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        mainIntent.putExtras(bundle);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mainIntent);
                    }
                    break;

            }

        }
    }




    /**
     * 探测某个页面是否位于栈顶
     */
    public boolean isTopActivity(Context context, Class<?> cls) {
        String topActivityName = getTopActivityName(context);
        // topActivity reports the fully qualified class name; with no task there is no name.
        return cls.getName().equals(topActivityName);
    }

    /**
     * Returns the class name of the top activity in the foreground task, or null when
     * getRunningTasks returns null or no task.
     */
    public String getTopActivityName(Context context) {
        String topActivityClassName = null;
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) asks for at most the most recent task, and its topActivity is the one
        // currently shown.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            ComponentName componentName = runningTaskInfos.get(0).topActivity;
            topActivityClassName = componentName.getClassName();
        }
        return topActivityClassName;
    }

}
