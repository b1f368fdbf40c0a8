/*
 * Calls the two c.a methods, passing the application and ImManager.appKey to the first, only when
 * SysUtil reports the main process. Other processes skip both calls.
 */
package me.cytafen.customer.im;

import android.app.Application;

import com.alibaba.mobileim.c;
import com.alibaba.wxlib.util.SysUtil;

public class ImInitializer {
    public static void initialize(Application app){
        if(SysUtil.isMainProcess(app)){
            c.a(app, ImManager.appKey);
            c.a(true);
        }
    }
}
