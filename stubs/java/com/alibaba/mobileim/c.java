// Stand-in for the OpenIM chat SDK (not served): SDK setup and the kit per user and app key.
package com.alibaba.mobileim;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class c {
    private static Application sApplication;
    private static String sAppKey;
    private static boolean sFlag;
    private static final Map<String, YWIMKit> sKits = new HashMap<>();

    /** Initialises the SDK for the application and app key. */
    public static void a(Application application, String appKey) {
        sApplication = application;
        sAppKey = appKey;
    }

    /** The app calls a(true) after setup; the stand-in only records it. */
    public static void a(boolean flag) {
        sFlag = flag;
    }

    /** The kit of this user and app key, the same one on every call. */
    public static YWIMKit b(String userId, String appKey) {
        String key = userId + "\n" + appKey;
        YWIMKit kit = sKits.get(key);
        if (kit == null) {
            kit = new YWIMKit(userId, appKey);
            sKits.put(key, kit);
        }
        return kit;
    }

    static Application application() {
        return sApplication;
    }
}
