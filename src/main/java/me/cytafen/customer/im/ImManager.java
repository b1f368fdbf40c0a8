/*
 * Keeps the app's single IM session. An eagerly created singleton builds a YWIMKit, registers a
 * connection listener and a point-to-point push listener on it, configures notifications, installs
 * an auto-login callback and tracks the last known login state. MyApplication calls initIm, after
 * ImInitializer, in every process that is not the TCMS service process. If initIm finds no user
 * id, no kit is made and each method that checks imKit does nothing. When the connection reports
 * code -3, the listener clears the saved user and restarts MainActivity.
 */
package me.cytafen.customer.im;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.c;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.f;
import com.alibaba.mobileim.g;
import com.alibaba.mobileim.h;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;

import me.cytafen.customer.R;
import me.cytafen.customer.app.MyApplication;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.util.AppManager;
import me.cytafen.customer.util.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ImManager {
    private static final String TAG = ImManager.class.getSimpleName();

    /**
     * Created when the class loads, so getInstance needs no lock and always returns this one
     * instance. Its fields stay unset until initIm runs.
     */
    private static ImManager sInstance = new ImManager();

    /**
     * OpenIM appkey
     */
    public static String appKey = "YOUR_OPENIM_APP_KEY";

    /**
     * Null until createKit runs, which happens only when initIm finds a user id. The methods below
     * check it before use.
     */
    private YWIMKit imKit;

    /**
     * Set by initIm. The disconnect handler reads it, so initIm must have run before a disconnect
     * arrives.
     */
    private Application application;

    /**
     * A single listener instance is kept in this field, so both registration calls receive the
     * same object.
     */
    private ConnectionListener connectionListener = new ConnectionListener();
    /**
     * Starts idle. It is changed by setLoginState and by the auto-login callback.
     */
    private YWLoginState loginState = YWLoginState.idle;

    public static ImManager getInstance() {
        return sInstance;
    }

    public YWIMKit getImKit() {
        return imKit;
    }

    public void createKit(String userId, String appKey) {
        // userId.toString() throws NullPointerException for a null id, so callers must pass a
        // non-null value.
        imKit = c.b(userId.toString(), appKey);
        // The registrations come after the assignment above because both methods read imKit and
        // return early while it is null.
        registerConnectionListener();
        registerP2PListener();
    }

    public void setLoginState(YWLoginState loginState) {
        this.loginState = loginState;
    }



    public void initIm(Application application){
        // Stored first, because the disconnect listener later needs it to reach the application
        // context.
        this.application = application;
        String user_id = com.alibaba.mobileim.utility.c.a();
        String password = com.alibaba.mobileim.utility.c.c();
        // Uses the two values only when both are non-empty. Otherwise it falls back to the user
        // saved in UserPrefs, and if that is absent too, no kit is created.
        if (!TextUtils.isEmpty(user_id)
                && !TextUtils.isEmpty(password)) {
            ImManager.getInstance().createKit(user_id, password);
        }else {
            if(UserPrefs.getUser(application) != null){
                String userId = UserPrefs.getUser(application).getUser_id();
                ImManager.getInstance().createKit(userId, appKey);
            }
        }
        // init other configures
        configureNotification();
        // Runs whether or not a kit was created, because setAutoLogin does not read imKit.
        setAutoLogin();
    }

    /**
     * 配置通知栏信息
     */
    private void configureNotification() {
        // Skipped when no kit exists, so notifications stay unconfigured in that case.
        if (imKit != null) {
            //开启桌面通知提示
            imKit.setEnableNotification(true);
            imKit.setAppName("\u4f18\u9009\u5c0f\u94fa - \u5fae\u5546\u8d27\u6e90\u805a\u96c6\u5730");
            // 通知栏显示的图标
            imKit.setResId(R.mipmap.ic_launcher);

            // The notification intent is the kit's own conversation-activity intent, passed on
            // unchanged.
            Intent intent = imKit.getConversationActivityIntent();

            imKit.setNotificationIntent(intent);
        }
    }

    public void login(String userId, String password, IWxCallback callback) {
        // With no kit, this does nothing and the callback is never called.
        if (imKit != null) {
            h loginParam = h.a(userId, password);
            int environmentMode;
            // The environment mode 0 and the password type are set only for an empty appKey or one
            // of the two listed values. For any other key, the parameter goes out as h.a returned
            // it. With the current appKey value, this branch is skipped.
            if (TextUtils.isEmpty(appKey)
                    || appKey.equals("cntaobao")
                    || appKey.equals("cnhhupan")) {
                environmentMode = 0;
                loginParam.a(environmentMode);
                loginParam.a(YWPwdType.pwd);
            }
            imKit.getLoginService().login(loginParam, callback);
        }
    }

    /**
     * 注册连接状态监听
     */
    private void registerConnectionListener() {
        if (imKit != null) {
            // Passes the one connectionListener field to b and then to a on the core, so repeated
            // calls hand over the same object each time.
            g ywimCore = imKit.getIMCore();
            ywimCore.b(connectionListener);
            ywimCore.a(connectionListener);
        }
    }

    /**
     * 注册监听点对点聊天消息回调
     */
    private void registerP2PListener() {
        if (imKit != null) {
            IYWConversationService conversationService = imKit
                    .getConversationService();
            // Removes before adding, so a second call does not register the listener twice.
            conversationService.removeP2PPushListener(p2pPushListener);
            conversationService.addP2PPushListener(p2pPushListener);
        }
    }




    /**
     * 此接口实现了自动登录的回调功能
     */
    private void setAutoLogin() {
        // The callback only updates loginState and logs. onProgress sets logining on each progress
        // report, and a later success or error overwrites that state.
        f.a(new IWxCallback() {
            @Override
            public void onSuccess(Object... arg0) {
                loginState = YWLoginState.success;
                Log.i(TAG, "setAutoLogin_success");
            }

            @Override
            public void onError(int errCode, String description) {
                loginState = YWLoginState.fail;
                Log.i(TAG, "setAutoLogin_fail");
            }

            @Override
            public void onProgress(int progress) {
                loginState = YWLoginState.logining;
                Log.i(TAG, "setAutoLogin_logining");
            }
        });
    }


    /**
     * Only onDisconnect acts. Reconnecting and reconnected events are ignored.
     */
    private class ConnectionListener implements IYWConnectionListener {
        @Override
        public void onReConnecting() {

        }

        @Override
        public void onReConnected() {

        }

        @Override
        public void onDisconnect(int code, String info) {
            //code为-3表示同一个账号在其他设备上进行了登录
            if (code == -3) {
                // Order of steps: mark the state, warn the user, clear the push alias flag and the
                // saved user data, close all activities, then start MainActivity fresh. Any other
                // disconnect code leaves everything as it is.
                ImManager.getInstance().setLoginState(YWLoginState.disconnect);
                Toast.makeText(MyApplication.getContext(), "您的账号在其他设备进行登录,请重新登录", Toast.LENGTH_LONG).show();
                UserPrefs.setJpushAliasSet(application.getApplicationContext(), false);
                UserPrefs.clearUserData(application.getApplicationContext());
                AppManager.getInstance().finishAllActivities();
                Intent mIntent = new Intent(application.getApplicationContext(),MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the start comes from an application
                // Context, not an Activity. Without it, startActivity throws.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The extra key and value must match what MainActivity reads.
                mIntent.putExtra("item_position",3);
                application.getApplicationContext().startActivity(mIntent);
            }
        }


    }

    /**
     * 接收自定义透传消息
     */
    private IYWP2PPushListener p2pPushListener = new IYWP2PPushListener() {

        /**
         * 当自定义消息transparentFlag==1时，即为透传消息
         */
        @Override
        public void onPushMessage(IYWContact contact, YWMessage message) {
            // 66为自定义消息的子类型
            if (message.getSubType() == 66
                    && message.getMessageBody() instanceof YWCustomMessageBody) {
                // The instanceof test above guarantees that this cast succeeds.
                YWCustomMessageBody messageBody = (YWCustomMessageBody) message
                        .getMessageBody();
                // Messages with any other transparent flag are ignored.
                if (messageBody.getTransparentFlag() == 1) {
                    String content = messageBody.getContent();
                    try {
                        // Content that is not valid JSON throws JSONException, which is caught
                        // with no action, so such a message is dropped without notice.
                        JSONObject json = new JSONObject(content);
                        if (json.has("text")) {
                            json.getString("text");
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
    };
}
