/*
 * Starts the process-wide libraries when the app process launches and keeps the application
 * context in a static field for code that has no Context of its own. onCreate installs multidex,
 * starts JPush and Fresco, then runs the two IM setup calls only when the helper reports that this
 * is not the TCMS service process. getContext returns null until onCreate has reached the helper.
 */
package me.cytafen.customer.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.wxlib.util.SysUtil;
import com.facebook.drawee.backends.pipeline.Fresco;

import me.cytafen.customer.im.ImInitializer;
import me.cytafen.customer.im.ImManager;

public class MyApplication extends Application{

    private static Context sContext;
    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        JPushInterface.init(this);
        Fresco.initialize(this);
        // The helper's side effects, setting the SysUtil application and storing sContext, happen
        // in every process. Only the IM setup is skipped in the TCMS service process.
        if(!mustRunFirstInsideApplicationOnCreate()){
            // ImInitializer must run before initIm here, so keep these two calls in this order.
            ImInitializer.initialize(this);
            ImManager.getInstance().initIm(this);
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    /**
     * 初始化SysUtil并保存全局Context，返回当前进程是否为TCMS服务进程
     */
    private boolean mustRunFirstInsideApplicationOnCreate(){
        SysUtil.setApplication(this);
        sContext = getApplicationContext();
        if(SysUtil.isTCMSServiceProcess(sContext)){
            return true;
        }
        return false;
    }
}
