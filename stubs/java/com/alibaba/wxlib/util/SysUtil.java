// Stand-in for the OpenIM chat SDK (not served): process helpers; the app always runs in one main process here.
package com.alibaba.wxlib.util;

import android.app.Application;
import android.content.Context;

public class SysUtil {
    private static Application sApplication;

    public static void setApplication(Application application) {
        sApplication = application;
    }

    public static boolean isTCMSServiceProcess(Context context) {
        return false;
    }

    public static boolean isMainProcess(Context context) {
        return true;
    }
}
