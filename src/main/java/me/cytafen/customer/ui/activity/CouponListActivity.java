/*
 * Shows the signed-in user's coupons in a paged list and lets them redeem a new coupon by code.
 * onCreate reads the launch flag, binds the views, then asks for the first page. Every page goes
 * through getCouponListByUserId, which keeps start, hasMore and loadingMore in step so that
 * scroll-triggered loads ask for the next offset once. The loading, network-error and empty
 * screens are ViewStubs inflated on first need and toggled after that, each swapping with the list
 * container. A redeemed coupon is checked against its usable range and put at the top of the same
 * list the adapter shows.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.Coupon;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.adapter.CouponListAdapter;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.StringUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

public class CouponListActivity extends BaseActivity implements View.OnClickListener, CouponListAdapter.OnItemClickListener {
    private TextView tvExchange;
    private ImageButton btnBack;
    private View layoutCouponList;
    private RecyclerView recyclerView;
    private ViewStub netErrorLayout;
    /**
     * Inflated lazily on first need. The fields keep the stubs because an inflated ViewStub leaves
     * the view hierarchy, so findViewById on its id no longer finds it, and inflating it a second
     * time throws.
     */
    private ViewStub loadingLayout,emptyLayout;

    private CouponListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private String flag;//启动来源，"from_push"表示来自推送
    private UserApi userApi;
    /**
     * lastVisibleItem is the adapter position of the lowest visible row and is refreshed on every
     * scroll. start is the offset sent for the next page and moves forward by 20 only after a full
     * page arrives.
     */
    private int lastVisibleItem,start=0;
    /**
     * Cleared when a page comes back with fewer than 20 items; once it is false, reaching the
     * bottom loads nothing more.
     */
    private boolean hasMore=true;
    /** True while a load-more request is unanswered, so another stop at the bottom asks nothing. */
    private boolean loadingMore;
    /**
     * Handed to the adapter. Loading more and redeeming change this list in place, while a refresh
     * with items replaces it.
     */
    private List<Coupon> couponList=new ArrayList<>();

    /**
     * Request kinds for getCouponListByUserId: REFRESHING restarts from offset 0 and replaces the
     * list, and LOADING_MORE appends to it.
     */
    private static final int REFRESHING=1;
    private static final int LOADING_MORE=2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);
        // getData runs first so flag is set. setupViews must come before setupEventListeners,
        // which attaches listeners to the views it finds, and before getCouponList, which needs
        // userApi and layoutCouponList.
        getData();
        setupViews();
        setupEventListeners();
        getCouponList();

    }
    private void getData() {
        flag=getIntent().getStringExtra("extra_flag");
    }
    private void setupEventListeners() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when scrolling has stopped with the last row in view, more pages
                // remain and no load is pending. Example: with 20 rows and last visible position
                // 19, 19 + 1 == 20, so the next page is requested.
                if (newState==RecyclerView.SCROLL_STATE_IDLE&&lastVisibleItem+1==adapter.getItemCount()&&hasMore&&!loadingMore){
                    loadingMore=true;
                    getCouponListByUserId(LOADING_MORE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stored here because onScrollStateChanged is given no position; the check above
                // reads the value from the latest scroll event.
                lastVisibleItem=layoutManager.findLastVisibleItemPosition();
            }
        });

        btnBack.setOnClickListener(this);
        tvExchange.setOnClickListener(this);
    }
    public static void startActivity(Context mContext,String flag){
        Intent intent=new Intent(mContext,CouponListActivity.class);
        intent.putExtra("extra_flag",flag);
        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start this screen.
        // CLEAR_TOP brings an existing instance forward by clearing the activities above it
        // instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }
    private void getCouponList() {
        // With no network, no request is made and the error screen with its retry button shows at
        // once.
        if (!NetworkUtils.isNetworkAvailable(CouponListActivity.this)){
            setNetErrorLayout();
        }else {
            getCouponListByUserId(REFRESHING);
        }
    }

    private void setNetErrorLayout() {
        if (loadingLayout!=null){
            loadingLayout.setVisibility(View.GONE);
        }
        if (layoutCouponList.getVisibility()== View.VISIBLE){
            layoutCouponList.setVisibility(View.GONE);
        }
        // The first failure inflates the stub and wires retry once; later failures only make the
        // inflated view visible again.
        if (netErrorLayout==null){
            netErrorLayout= (ViewStub) findViewById(R.id.coupon_list_neterror);
            View view = netErrorLayout.inflate();
            Button btnRefresh= (Button) view.findViewById(R.id.net_eroor_btn);
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry does a full refresh, and setLoadingLayout then hides this error view.
                    getCouponListByUserId(REFRESHING);
                }
            });
        }else {
            netErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches one page at the current start. REFRESHING first sets start back to the first page,
     * shows the loading view and replaces the list. LOADING_MORE appends to the existing list.
     */
    private void getCouponListByUserId(final int type) {
        // A refresh starts again from offset 0 and covers the list with the loading view until a
        // reply comes.
        if (type==REFRESHING){
            start=0;
            setLoadingLayout();
        }
        String user_id = UserPrefs.getUser(getApplicationContext()).getUser_id();
        userApi.searchCoupons(getApplicationContext(), user_id, start, new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                // Cleared in every callback so that a failed load-more does not block the next
                // one.
                loadingMore=false;
                if (loadingLayout!=null){
                    loadingLayout.setVisibility(View.GONE);
                }
                if (layoutCouponList.getVisibility()== View.GONE){
                    layoutCouponList.setVisibility(View.VISIBLE);
                }
                Gson gson = new Gson();
                // The result is written back to JSON and read as List<Coupon>. The TypeToken keeps
                // the element type that a plain class literal would lose to erasure.
                List<Coupon> list = gson.fromJson(gson.toJson(result), new TypeToken<List<Coupon>>() {
                }.getType());
                if (type==REFRESHING){
                    // Paging with 20 items per page: a refresh with 0 items shows the empty
                    // screen, fewer than 20 marks the last page, and a full page moves start on.
                    // Example: a first page of 20 sets start to 20; a next page of 7 sets hasMore
                    // false and the list holds 27.
                    if (list.size()==0){
                        setEmptyLayout();
                    }else if (list.size()<20){
                        hasMore=false;
                        couponList=list;
                        setAdapter();
                    }else {
                        start+=20;
                        couponList=list;
                        setAdapter();
                    }

                }else if (type==LOADING_MORE){
                    if (list.size()==0){
                        hasMore=false;
                    }else if(list.size()<20){
                        hasMore=false;
                        couponList.addAll(list);
                    }else {
                        start+=20;
                        couponList.addAll(list);
                    }
                    // Runs even when nothing was added, so the adapter is always given the current
                    // list.
                    setAdapter();
                }
            }

            @Override
            public void onMessage(String code, String message) {
                // A server message only hides the loading view and shows a generic toast; the list
                // container keeps whatever visibility it had.
                loadingMore=false;
                if (loadingLayout!=null){
                    loadingLayout.setVisibility(View.GONE);
                }
                Toast.makeText(CouponListActivity.this,"系统异常",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                loadingMore=false;
                setNetErrorLayout();
            }
        });
    }

    /**
     * Shows the loading view in place of the list and any error view. Its stub is inflated on
     * first use and only toggled after that.
     */
    private void setLoadingLayout() {
        if(netErrorLayout!=null){
            netErrorLayout.setVisibility(View.GONE);
        }
        if (layoutCouponList.getVisibility()== View.VISIBLE){
            layoutCouponList.setVisibility(View.GONE);
        }
        if (loadingLayout==null){
            loadingLayout= (ViewStub) findViewById(R.id.coupon_list_loading);
            loadingLayout.inflate();
        }else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setAdapter() {
        // The adapter is created on the first page that has items. Later pages and redeemed
        // coupons reach it through setDataChanged, so no new adapter is built.
        if (adapter==null){
            adapter=new CouponListAdapter(CouponListActivity.this,couponList);
            recyclerView.setAdapter(adapter);
        }else {
            adapter.setDataChanged(couponList);
        }
    }

    private void setEmptyLayout() {
        if (layoutCouponList.getVisibility()== View.VISIBLE){
            layoutCouponList.setVisibility(View.GONE);
        }
        if (emptyLayout==null){
            emptyLayout= (ViewStub) findViewById(R.id.coupon_list_empty);
            emptyLayout.inflate();
        }else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupViews() {
        userApi=new UserApi();
        tvExchange= (TextView) findViewById(R.id.coupon_list_tv_exchange);
        btnBack= (ImageButton) findViewById(R.id.coupon_list_btn_back);
        layoutCouponList=findViewById(R.id.coupon_list_layout_coupon);
        recyclerView= (RecyclerView) findViewById(R.id.coupon_list_recyclerview);
        layoutManager=new LinearLayoutManager(CouponListActivity.this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.coupon_list_btn_back:
                finishActivity();
                break;
            case R.id.coupon_list_tv_exchange:
                showExchangePop();
                break;
        }
    }

    private void finishActivity() {
        // With the "from_push" flag, MainActivity is started instead of finishing; any other flag,
        // or none, just finishes.
        if (!StringUtils.isNullOrEmpty(flag)&&flag.equals("from_push")){
            Intent intent=new Intent(CouponListActivity.this,MainActivity.class);
            startActivity(intent);
        }else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is taken over and consumed; repeats from a held key go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finishActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
    }
    private void showExchangePop(){
        View contentView= LayoutInflater.from(CouponListActivity.this).inflate(R.layout.pop_exchange_coupon,null);
        // Full-screen and focusable so that the code field can take keyboard input.
        final PopupWindow popupWindow=new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
        ImageButton btnClose= (ImageButton) contentView.findViewById(R.id.pop_exchange_coupon_cancel);
        Button btnSubmit= (Button) contentView.findViewById(R.id.pop_exchange_coupon_btn_submit);
        final EditText etCode= (EditText) contentView.findViewById(R.id.pop_exchange_coupon_et);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A fully transparent background is set; on older platform versions a PopupWindow with no
        // background ignores outside touches and back.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popupWindow.showAtLocation(findViewById(R.id.coupon_list),Gravity.CENTER,0,0);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString();
                // An empty code keeps the popup open with a hint. Otherwise the popup closes
                // before the request is sent.
                if (TextUtils.isEmpty(code)){
                    Toast.makeText(CouponListActivity.this,"请输入兑换码",Toast.LENGTH_SHORT).show();
                }else {
                    if (popupWindow.isShowing()){
                        popupWindow.dismiss();
                    }
                    exchangeCouponByCode(code);
                }
            }
        });
    }

    private void exchangeCouponByCode(String code) {
        String user_id = UserPrefs.getUser(getApplicationContext()).getUser_id();
        // The dialog stays up until one of the three callbacks dismisses it.
        final ProgressDialog progressDialog=new ProgressDialog(CouponListActivity.this);
        progressDialog.setMessage("正在兑换......请稍后");
        progressDialog.show();
        userApi.exchangeCoupon(getApplicationContext(), user_id, code, new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                ToastUtils.showToast(CouponListActivity.this, "兑换成功");
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // A success with a null result shows the toast but leaves the list unchanged.
                if (result!=null){
                    Gson gson = new Gson();
                    Coupon coupon = gson.fromJson(gson.toJson(result), Coupon.class);
                    if (isSupportApp(coupon.getUsable_range())){
                        // If the list was hidden behind the empty or error screen, it is shown
                        // again and those screens hidden before the coupon is added.
                        if (layoutCouponList.getVisibility()== View.GONE){
                            layoutCouponList.setVisibility(View.VISIBLE);
                            if (netErrorLayout!=null){
                                netErrorLayout.setVisibility(View.GONE);
                            }
                            if (emptyLayout!=null){
                                emptyLayout.setVisibility(View.GONE);
                            }
                        }
                        // Position 0 of the shared list, so the new coupon appears first.
                        couponList.add(0,coupon);
                        setAdapter();
                    }

                }
            }

            @Override
            public void onMessage(String code, String message) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Known server codes map to specific toasts and any other non-empty code gets a
                // generic failure toast. A null or empty code shows nothing.
                if (code!=null&&!TextUtils.isEmpty(code)){
                    switch (code){
                        case "coupon_code_error":
                            Toast.makeText(CouponListActivity.this,"优惠码不存在",Toast.LENGTH_SHORT).show();
                            break;
                        case "coupon_code_not_start":
                            Toast.makeText(CouponListActivity.this,"优惠码暂未生效",Toast.LENGTH_SHORT).show();
                            break;
                        case "coupon_code_expired":
                            Toast.makeText(CouponListActivity.this,"优惠码已过期",Toast.LENGTH_SHORT).show();
                            break;
                        case "exchange_finished":
                            Toast.makeText(CouponListActivity.this,"优惠码已兑换完",Toast.LENGTH_SHORT).show();
                            break;
                        case "exceed_single_exchange_num":
                            Toast.makeText(CouponListActivity.this,"该兑换码已兑换过",Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(CouponListActivity.this,"优惠券兑换失败",Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(CouponListActivity.this,"网络连接失败,请重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks run in a fixed order: "all" or "app" means usable here even if other ranges are
     * listed, and otherwise "weixin" wins over "web" for the toast. Example: ["weixin","web"]
     * shows only the WeChat toast and returns false; a list with none of these returns false with
     * no toast.
     */
    private boolean isSupportApp(List<String> list) {
        boolean isSupport=false;
        if (list.contains("all")||list.contains("app")){
            isSupport=true;
        }else if (list.contains("weixin")) {
            isSupport=false;
            Toast.makeText(CouponListActivity.this,"该优惠券仅限微信公众账号使用",Toast.LENGTH_SHORT).show();
        }else if (list.contains("web")){
            isSupport=false;
            Toast.makeText(CouponListActivity.this,"该优惠券仅限PC使用",Toast.LENGTH_SHORT).show();
        }
        return isSupport;
    }
}
