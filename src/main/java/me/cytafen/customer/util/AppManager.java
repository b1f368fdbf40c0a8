/*
 * Keeps a process-wide stack of activities: activities call addActivity and removeActivity as they
 * come and go, and finishAllActivities closes every one still open and then empties the stack. The
 * single instance is created lazily under a class lock.
 */
package me.cytafen.customer.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The open activities, so that all of them can be closed at once.
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public void finishAllActivities() {
        // A copy, as finishing may call back into removeActivity.
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            // Skips activities that are already finishing, so none is finished twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
