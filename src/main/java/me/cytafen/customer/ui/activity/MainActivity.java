/*
 * Runs the app's main screen: a bottom bar of four tabs (home, orders, shopping cart, my) that
 * switch fragments inside one content container, plus the cart count badge and the unpaid-order
 * dot. onCreate registers a local broadcast receiver, binds views and UserApi, selects the
 * starting tab, then starts network calls for app version, user details and the region list, and
 * sets the push alias. Calls run in that order because the later steps use userApi and the tab
 * view lists that setupViews fills. Broadcasts and callbacks from MyFragment later refresh badges
 * and fragments. A Handler posts the push alias call and retries it on timeout.
 */
package me.cytafen.customer.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import me.cytafen.customer.R;
import me.cytafen.customer.api.AddressApi;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.Province;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.fragment.CommonOrderFragment;
import me.cytafen.customer.ui.fragment.HomeFragment;
import me.cytafen.customer.ui.fragment.MyFragment;
import me.cytafen.customer.ui.fragment.ShoppingCartFragment;
import me.cytafen.customer.ui.widget.BadgeView;
import me.cytafen.customer.util.ApkDownloader;
import me.cytafen.customer.util.AppUtil;
import me.cytafen.customer.util.CartManager;
import me.cytafen.customer.util.CollectionUtils;
import me.cytafen.customer.util.DateUtil;
import me.cytafen.customer.util.JsonUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, MyFragment.OnMyFragmentListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private View layoutHome;
    private View layoutOrder;
    private View layoutShoppingCart;
    private View layoutMore;
    /**
     * Count bubble attached to the shopping cart tab; setBadgeView keeps its number in step with
     * CartManager.
     */
    private BadgeView cartBadgeView;
    private ImageView imgMyBadge;
    private ImageView imgOrderBadge;
    /**
     * Index 0 to 3 are the home, order, cart and my tab icons, filled in that order by setupViews;
     * setBtnLayoutSelected and resetBtnLayout rely on that order.
     */
    private List<ImageView> imageViews = new ArrayList<>();
    private List<TextView> textViews = new ArrayList<>();
    /**
     * Index of the last tab shown by setItem(int), used to refresh the cart only when the user
     * arrives from another tab.
     */
    private int currentItem;
    /**
     * Time of the last back press that showed the exit hint; 0 means none yet.
     */
    private long firstTime = 0;

    private HomeFragment homeFragment;
    private CommonOrderFragment orderFragment;
    private ShoppingCartFragment shoppingCartFragment;
    private MyFragment myFragment;

    private LocalBroadcastManager localBroadcastManager;
    private ShoppingCartReceiver receiver;

    private UserApi userApi;
    private AddressApi addressApi;

    private static final int MSG_SET_TAG = 1001;
    private static final int MSG_SET_ALIAS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViews must run before setItem and the API calls: it creates userApi and fills the
        // tab view lists, and both would otherwise be empty or null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        registReceiver();
        setupViews();
        setupEventListeners();
        setItem();
        checkAppVersion();
        getUserInfo();
        getRegions();
        setJpushTagAndAlias();
    }

    /**
     * 获取地区列表
     */
    private void getRegions() {
        // Refetches regions only when the last successful fetch is more than 7 days old; for
        // example a fetch 8 days ago gives a time below now minus 7 days, so a new request is
        // sent.
        long lastGetRegionTime = UserPrefs.getLastGetRegionTime(getApplicationContext());
        long changeDateTime = DateUtil.addDays(new Date(), -7).getTime();
        if (lastGetRegionTime < changeDateTime) {
            addressApi = new AddressApi();
            addressApi.getRegionList(getApplicationContext(), new HttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (result != null) {
                        Gson gson = new Gson();
                        // The callback result is a generic parsed object, so it is written back to
                        // JSON and read again as a typed List of Province.
                        String jsonStr = gson.toJson(result);
                        List<Province> provinceList = gson.fromJson(jsonStr, new TypeToken<List<Province>>() {
                        }.getType());
                        // The fetch time is saved only with a non-empty list, so an empty or
                        // failed reply leaves the old time and the next launch tries again.
                        if (!CollectionUtils.isEmpty(provinceList)) {
                            UserPrefs.saveProvinceList(getApplicationContext(), provinceList);
                            UserPrefs.saveLastGetRegionTime(getApplicationContext(), System.currentTimeMillis());
                        }
                    }
                }

                @Override
                public void onMessage(String code, String message) {

                }

                @Override
                public void onError(String message) {

                }
            });
        }
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Runs only for a logged-in user with a stored User; it is also called again from the
        // receiver after payment or a refresh_user_info broadcast.
        if (UserPrefs.isUserLogined(getApplicationContext()) && UserPrefs.getUser(getApplicationContext()) != null) {
            String userId = UserPrefs.getUser(getApplicationContext()).getUser_id();
            userApi.getUserDetail(getApplicationContext(), userId, new HttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (result != null) {
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(result);
                        User user = gson.fromJson(jsonStr, User.class);
                        // Stores the server's last order creation time locally before the badges
                        // are updated.
                        UserPrefs.saveLastOrderCreateTime(getApplicationContext(), user.getLast_add_order_time());
                        //刷新订单badge
                        if (user.getNot_paying_order_num() > 0) {
                            imgOrderBadge.setVisibility(View.VISIBLE);
                        } else {
                            imgOrderBadge.setVisibility(View.GONE);
                        }
                        //刷新红包badge
                        if (user.getUsable_coupon_num() > 0) {
                            if (myFragment != null) {
                                myFragment.setCouponCount(user.getUsable_coupon_num());
                            }
                        } else {
                            if (myFragment != null) {
                                myFragment.setCouponCount(user.getUsable_coupon_num());
                            }
                        }
                    }
                }

                @Override
                public void onMessage(String code, String message) {
                }

                @Override
                public void onError(String message) {
                }
            });
        }
    }

    /**
     * 设置tag和alias
     */
    private void setJpushTagAndAlias() {
        // The alias is requested only once per install: the callback stores the flag on success,
        // and later launches skip this step.
        if (UserPrefs.isUserLogined(getApplicationContext()) && !UserPrefs.isJpushAliasSet(getApplicationContext())) {
            User user = UserPrefs.getUser(getApplicationContext());
            Log.i(TAG, user.getUser_id());
            // The user id goes through mHandler as the message object, so first attempts and
            // timeout retries take the same path.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, user.getUser_id()));
        }
    }

    /**
     * 设置显示界面
     */
    public void setItem() {
        // The starting tab comes from the "item_position" extra and defaults to 0 (home) when it
        // is absent.
        if (getIntent() != null) {
            setSelection(getIntent().getIntExtra("item_position", 0));
        } else {
            setSelection(0);
        }
    }

    /**
     * 检查app版本
     */
    private void checkAppVersion() {
        userApi.getNewVersion(new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                Gson gson = new Gson();
                String jsonStr = gson.toJson(result);
                // Missing fields fall back to empty strings, and a missing app_version_code reads
                // as 0, which never exceeds a positive installed version code, so no update is
                // offered.
                String currentAppVersion = JsonUtils.optStringFromString(jsonStr, "app_version", "");
                String appDownloadUrl = JsonUtils.optStringFromString(jsonStr, "app_download_url", "");
                String upgradeLog = JsonUtils.optStringFromString(jsonStr, "app_upgrade_log", "");
                int currentVersionCode = JsonUtils.optInt(jsonStr, "app_version_code", 0);
                int localVersionCode = AppUtil.getAppVersionCode(MainActivity.this);
                // An update dialog is offered only when the server build number is strictly
                // greater; equal numbers do nothing.
                if (currentVersionCode > localVersionCode) {
                    ApkDownloader.offerUpdate(MainActivity.this, currentAppVersion, appDownloadUrl, upgradeLog);
                }
            }

            @Override
            public void onMessage(String code, String message) {
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    /**
     * 注册广播接收器
     */
    private void registReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new ShoppingCartReceiver();
        // The filter accepts five local actions; ShoppingCartReceiver dispatches on each, and
        // onDestroy unregisters the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("shopping_cart_changed");
        filter.addAction("shopping_cart_clear");
        filter.addAction("login_success");
        filter.addAction("order_pay");
        filter.addAction("refresh_user_info");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a new launch intent while this activity already exists: it reselects the tab (0
        // when no extra) and, after a login, refreshes the fragments that show user data.
        if (intent != null) {
            setSelection(intent.getIntExtra("item_position", 0));
            String action = intent.getStringExtra("com.xgshuo.intent.main.extra");
            if (action != null && action.equals("user_logined")) {
                if (myFragment != null) {
                    myFragment.refreshUIElements();
                }
                if (orderFragment != null) {
                    orderFragment.refreshUIElements();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registReceiver so broadcasts stop reaching a destroyed activity and its
        // fragments.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // When the fragment manager reattaches fragments, for example after recreation, their
        // references are restored here so setItem shows them instead of adding duplicates.
        super.onAttachFragment(fragment);
        if (homeFragment == null && fragment instanceof HomeFragment) {
            homeFragment = (HomeFragment) fragment;
        } else if (orderFragment == null && fragment instanceof CommonOrderFragment) {
            orderFragment = (CommonOrderFragment) fragment;
        } else if (shoppingCartFragment == null && fragment instanceof ShoppingCartFragment) {
            shoppingCartFragment = (ShoppingCartFragment) fragment;
        } else if (myFragment == null && fragment instanceof MyFragment) {
            myFragment = (MyFragment) fragment;
        }
    }

    // 设置监听器
    private void setupEventListeners() {
        layoutHome.setOnClickListener(this);
        layoutOrder.setOnClickListener(this);
        layoutShoppingCart.setOnClickListener(this);
        layoutMore.setOnClickListener(this);
    }

    /**
     * 设置控件
     */
    private void setupViews() {
        // Stores the installed version code when it is newer than the stored one; it is never
        // lowered.
        if (AppUtil.getAppVersionCode(getApplicationContext()) > UserPrefs.getVersionCode(getApplicationContext())) {
            UserPrefs.saveVersionCode(getApplicationContext(), AppUtil.getAppVersionCode(getApplicationContext()));
        }
        userApi = new UserApi();
        layoutHome = findViewById(R.id.main_layout_home);
        layoutOrder = findViewById(R.id.main_layout_order);
        layoutShoppingCart = findViewById(R.id.main_layout_shopping_cart);
        layoutMore = findViewById(R.id.main_layout_more);
        imgOrderBadge = (ImageView) findViewById(R.id.main_order_badge_img);
        imgMyBadge = (ImageView) findViewById(R.id.main_my_badge_img);
        imageViews.add((ImageView) findViewById(R.id.main_iv_home));
        imageViews.add((ImageView) findViewById(R.id.main_iv_order));
        imageViews.add((ImageView) findViewById(R.id.main_iv_shopping_cart));
        imageViews.add((ImageView) findViewById(R.id.main_iv_more));
        textViews.add((TextView) findViewById(R.id.main_tv_home));
        textViews.add((TextView) findViewById(R.id.main_tv_order));
        textViews.add((TextView) findViewById(R.id.main_tv_shopping_cart));
        textViews.add((TextView) findViewById(R.id.main_tv_more));
        // The badge must be created before setBadgeView reads the cart.
        initBadgeView();
        setBadgeView();
    }

    // 购物车badge
    private void initBadgeView() {
        cartBadgeView = new BadgeView(this);
        cartBadgeView.setTargetView(findViewById(R.id.home_badge_layout));
        cartBadgeView.setHideOnNull(true);
        cartBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        cartBadgeView.setBackground(8, getResources().getColor(R.color.red));
    }

    // 设置购物车的数据
    private void setBadgeView() {
        // An empty cart sets the count to 0; otherwise the badge shows the total number of items
        // from CartManager.
        if (CartManager.getInstance(this).isCartEmpty()) {
            cartBadgeView.setBadgeCount(0);
        } else {
            int totalNum = CartManager.getInstance(this).getTotalNum();
            cartBadgeView.setBadgeCount(totalNum);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Maps each tab layout to an index in the same order as the imageViews and textViews
        // lists.
        switch (v.getId()) {
            case R.id.main_layout_home:
                setSelection(0);
                break;
            case R.id.main_layout_order:
                setSelection(1);
                break;
            case R.id.main_layout_shopping_cart:
                setSelection(2);
                break;
            case R.id.main_layout_more:
                setSelection(3);
                break;
            default:
                break;

        }
    }

    public void setSelection(int item) {
        // Swaps the fragment first, then marks the tab; setItem resets all four tabs, so
        // highlighting must come after it.
        setItem(item);
        setBtnLayoutSelected(item);
    }

    /**
     * 设置各个fragment内容
     *
     * @param item
     */
    private void setItem(int item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        /**
         * 先隐藏所有的fragment,以免出现布局和fragment重叠的情况
         */
        hideAllFragments(transaction);
        resetBtnLayout();

        switch (item) {
            case 0:
                // 当点击了“首页”
                if (homeFragment == null) {
                    // 如果homeFragment为空，则创建一个并添加到界面上
                    homeFragment = new HomeFragment();
                    // A fragment is added only the first time its tab opens; later selections show
                    // the same instance and keep its state.
                    transaction.add(R.id.main_content, homeFragment);
                } else {
                    // 如果homeFragment不为空，则直接将它显示出来
                    transaction.show(homeFragment);
                }
                break;
            case 1:
                if (orderFragment == null) {
                    orderFragment = new CommonOrderFragment();
                    transaction.add(R.id.main_content, orderFragment);
                } else {
                    transaction.show(orderFragment);
                }
                break;
            case 2:
                if (shoppingCartFragment == null) {
                    shoppingCartFragment = new ShoppingCartFragment();
                    transaction.add(R.id.main_content, shoppingCartFragment);
                } else {
                    transaction.show(shoppingCartFragment);
                    // The cart is refreshed only when switching from another tab: with currentItem
                    // 0, tapping the cart calls onRefresh, while tapping it again with currentItem
                    // 2 does not.
                    if (item != currentItem) {
                        shoppingCartFragment.onRefresh();
                    }
                }
                break;
            case 3:
                if (myFragment == null) {
                    myFragment = new MyFragment();
                    transaction.add(R.id.main_content, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;

            default:
                // Any other index leaves every fragment hidden, yet currentItem is still set to
                // it.
                break;
        }
        transaction.commit();
        // Set after commit so the check on the cart tab compares against the previously shown tab.
        currentItem = item;
    }

    // 隐藏所有的fragment
    private void hideAllFragments(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (orderFragment != null) {
            transaction.hide(orderFragment);
        }
        if (shoppingCartFragment != null) {
            transaction.hide(shoppingCartFragment);
        }
        if (myFragment != null) {
            transaction.hide(myFragment);
        }
    }

    /**
     * 设置btn_layout显示的数据
     */
    private void setBtnLayoutSelected(int item) {
        // Only the chosen tab gets its pressed icon and highlight color; an index outside 0 to 3
        // highlights nothing.
        switch (item) {
            case 0:
                imageViews.get(0).setImageResource(R.mipmap.ic_main_btn_home_pressed);
                textViews.get(0).setTextColor(Color.parseColor("#ff8c00"));
                break;
            case 1:
                imageViews.get(1).setImageResource(R.mipmap.ic_main_btn_order_pressed);
                textViews.get(1).setTextColor(Color.parseColor("#ff8c00"));
                break;
            case 2:
                imageViews.get(2).setImageResource(R.mipmap.ic_main_btn_shopping_cart_pressed);
                textViews.get(2).setTextColor(Color.parseColor("#ff8c00"));
                break;
            case 3:
                imageViews.get(3).setImageResource(R.mipmap.ic_main_btn_my_pressed);
                textViews.get(3).setTextColor(Color.parseColor("#ff8c00"));
                break;

            default:
                break;
        }
    }

    /**
     * 重置btn_layout显示的数据
     */
    private void resetBtnLayout() {
        // Puts every tab back to its normal icon and grey text before one is highlighted again.
        imageViews.get(0).setImageResource(R.mipmap.ic_main_btn_home_normal);
        textViews.get(0).setTextColor(Color.parseColor("#666666"));

        imageViews.get(1).setImageResource(R.mipmap.ic_main_btn_order_normal);
        textViews.get(1).setTextColor(Color.parseColor("#666666"));

        imageViews.get(2).setImageResource(R.mipmap.ic_main_btn_shopping_cart_normal);
        textViews.get(2).setTextColor(Color.parseColor("#666666"));

        imageViews.get(3).setImageResource(R.mipmap.ic_main_btn_my_normal);
        textViews.get(3).setTextColor(Color.parseColor("#666666"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //设置点击两次才退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press counts, so holding the key does not repeat into
        // an exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // The first press shows a hint and records the time; a second press within 2000 ms closes
        // the activity. With a press at 10,000 ms and another at 11,500 ms the gap is 1,500, so
        // finish runs. Since firstTime starts at 0, the first press always shows the hint.
        if ((System.currentTimeMillis() - firstTime) > 2000) {
            Toast.makeText(this, "连续点击退出应用", Toast.LENGTH_SHORT).show();
            firstTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * 广播接收器
     */
    class ShoppingCartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action always matches one of the filter's five entries; a cart change updates
            // the badge and the home list.
            if (intent.getAction().equals("shopping_cart_changed")) {
                setBadgeView();
                if (homeFragment != null) {
                    homeFragment.notifyDataChanged();
                }
            } else if (intent.getAction().equals("shopping_cart_clear")) {
                // A cleared cart also reloads the cart fragment so it stops showing removed items.
                setBadgeView();
                if (shoppingCartFragment != null) {
                    shoppingCartFragment.onRefresh();
                }
                if (homeFragment != null) {
                    homeFragment.notifyDataChanged();
                }
            } else if (intent.getAction().equals("order_pay")) {
                if (orderFragment != null) {
                    orderFragment.refreshUIElements();
                }
                // After payment the order list reloads and user details are fetched again, which
                // updates the unpaid-order dot and coupon count.
                getUserInfo();
            } else if (intent.getAction().equals("login_success")) {
                if (myFragment != null) {
                    myFragment.refreshUIElements();
                }
                if (orderFragment != null) {
                    orderFragment.refreshUIElements();
                }
            } else if (intent.getAction().equals("refresh_user_info")) {
                getUserInfo();
            }
        }
    }

    @Override
    public void onRefreshUserInfo(int unpaidCount) {
        // Called back from MyFragment with its unpaid count, using the same visibility rule as
        // getUserInfo.
        if (unpaidCount > 0) {
            imgOrderBadge.setVisibility(View.VISIBLE);
        } else {
            imgOrderBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageMenuClick() {
        // 如果显示红点，则点击后隐藏
        if (imgMyBadge.getVisibility() == View.VISIBLE) {
            imgMyBadge.setVisibility(View.GONE);
        }
    }

    /**
     * 设置极光推送的Alias的回调
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            // Code 0 records the alias as set; 6002 queues another attempt after 60,000 ms; other
            // codes are only logged, so the flag stays unset and the next launch tries again.
            switch (code) {
                case 0:
                    logs = "Set alis  success";
                    Log.i(TAG, logs);
                    UserPrefs.setJpushAliasSet(getApplicationContext(), true);
                    break;
                case 6002:
                    logs = "Failed to set alias due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }
        }
    };
    /**
     * Created during activity construction, so it handles messages on the main thread; only
     * MSG_SET_ALIAS is acted on, and any other message is logged.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    JPushInterface.setAlias(MainActivity.this, (String) msg.obj, mAliasCallback);
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
}
