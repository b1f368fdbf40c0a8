/*
 * Common parent for the app's activities. It registers each activity with AppManager from creation
 * until destruction, tints the status and navigation bars, and reports resume and pause to
 * MobclickAgent.
 */
package me.cytafen.customer.ui.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import me.cytafen.customer.util.AppManager;

/**
 * An activity base of other activities in this application
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Add this activity to AppManager to be managed
        AppManager.getInstance().addActivity(this);
        setStatusBar();
    }
    private void setStatusBar() {
        // SystemBarTintManager is only used from KitKat on; older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            // 自定义颜色
            tintManager.setStatusBarTintColor(Color.parseColor("#ffaa28"));
            // setTintColor applies the same colour to both bars.
            tintManager.setTintColor(Color.parseColor("#ffaa28"));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Remove this activity in the AppManager
        AppManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Subclasses that override onResume or onPause must call super, or MobclickAgent misses
        // these calls.
        MobclickAgent.onPause(this);
    }
}
