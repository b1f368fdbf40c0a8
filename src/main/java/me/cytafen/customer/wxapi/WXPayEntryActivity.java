/*
 * The payment flow runs in one activity through shared fields. onCreate reads order and flag,
 * showOrder and showReceiver render them, and picker results in onActivityResult update coupon,
 * address or receiverInfo before a redraw. From the cart, the pay button calls addOrder, whose
 * callback swaps in the created order, sets created and calls payOrder; an unpaid order goes to
 * payOrder directly. payOrder turns the server's prepay data into a PayReq for WeChat. WeChat's
 * reply reaches onResp through handleIntent in onCreate or onNewIntent, and on success onResp
 * clears the cart, broadcasts and opens PaySuccessActivity.
 */
package me.cytafen.customer.wxapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.bean.Address;
import me.cytafen.customer.bean.Coupon;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ReceiverInfo;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.activity.AddressEditActivity;
import me.cytafen.customer.ui.activity.AddressListActivity;
import me.cytafen.customer.ui.activity.BaseActivity;
import me.cytafen.customer.ui.activity.PaySuccessActivity;
import me.cytafen.customer.ui.activity.SelectCouponActivity;
import me.cytafen.customer.ui.adapter.ProductAdapter;
import me.cytafen.customer.ui.widget.ListViewForScrollView;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.CartManager;
import me.cytafen.customer.util.JsonUtils;
import me.cytafen.customer.util.NumberUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * Confirms and pays an order. From the cart ("flag" = "shopping_cart") the order is the server's
 * preview: the user picks the receiver and a coupon, and submitting creates the order before
 * paying it. An unpaid order ("second_pay", or from the order detail) is paid directly. The
 * WeChat app answers the payment through this activity, as its SDK requires.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener,
        TopBar.OnTopBarClickListener {
    /**
     * Registered with the SDK in onCreate, and used as the PayReq appId when the server's pay data
     * has no appid.
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * These request codes tell onActivityResult which picker answered; each is paired with its own
     * result code there.
     */
    private static final int SELECT_COUPON_REQUEST_CODE = 1;
    private static final int SELECT_ADDRESS_REQUEST_CODE = 2;
    private static final int EDIT_ADDRESS_REQUEST_CODE = 3;

    private IWXAPI api;
    private OrderApi orderApi;
    /**
     * Null when WeChat starts the activity only to deliver a result. After addOrder succeeds, it
     * is replaced by the created order.
     */
    private Order order;
    /**
     * Stays "shopping_cart" after the order is created, so onResp still clears the cart on
     * success.
     */
    private String flag;
    /** Set once c.order.add has created the order, so a second tap pays it instead. */
    private boolean created;
    /**
     * Null until the coupon picker returns one. Its amount is in yuan, unlike the order's cents.
     */
    private Coupon coupon;
    /**
     * Takes precedence over receiverInfo in showReceiver and addOrder, and is cleared when the
     * receiver is edited.
     */
    private Address address;
    private ReceiverInfo receiverInfo;
    /**
     * Holds only the latest dialog, which is the one closeDialog dismisses.
     */
    private ProgressDialog dialog;

    private TopBar topBar;
    private View layoutAddress;
    private TextView tvEditAddress, tvContact, tvPhone, tvAddress;
    private ListViewForScrollView listView;
    private TextView tvGoodsMoney, tvFreight, tvFavorable, tvCoupon, tvPayMoney;
    private EditText etRemark;
    private Button btnPay;

    /**
     * The bundle should carry the Serializable "order" and, for a cart order, "flag".
     */
    public static void startActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, WXPayEntryActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order);
        // Created first, because both the pay request and the reply handling use api.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        api.registerApp(WX_APP_ID);
        orderApi = new OrderApi();
        order = (Order) getIntent().getSerializableExtra("order");
        flag = getIntent().getStringExtra("flag");
        // Views must be found before listeners are attached to them.
        setupViews();
        setupEventListeners();
        if (order == null) {
            // Started by the WeChat app alone: only the pay response is to be handled.
            api.handleIntent(getIntent(), this);
            return;
        }
        // The saved receiver is the fallback when no address is picked.
        receiverInfo = UserPrefs.getReceiverInfo(getApplicationContext());
        showOrder();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads.
        setIntent(intent);
        // A running instance gets WeChat's pay reply as a new intent rather than through onCreate.
        api.handleIntent(intent, this);
    }

    private void setupViews() {
        topBar = (TopBar) findViewById(R.id.pay_order_top);
        layoutAddress = findViewById(R.id.pay_order_layout_address);
        tvEditAddress = (TextView) findViewById(R.id.pay_order_tv_edit_address);
        tvContact = (TextView) findViewById(R.id.pay_order_tv_contact);
        tvPhone = (TextView) findViewById(R.id.pay_order_tv_phone);
        tvAddress = (TextView) findViewById(R.id.pay_order_tv_address);
        listView = (ListViewForScrollView) findViewById(R.id.pay_order_listview);
        tvGoodsMoney = (TextView) findViewById(R.id.pay_order_tv_goods_money);
        tvFreight = (TextView) findViewById(R.id.pay_order_tv_freight);
        tvFavorable = (TextView) findViewById(R.id.pay_order_tv_favorable);
        tvCoupon = (TextView) findViewById(R.id.pay_order_tv_coupon);
        tvPayMoney = (TextView) findViewById(R.id.pay_order_tv_pay_money);
        etRemark = (EditText) findViewById(R.id.pay_order_et_remark);
        btnPay = (Button) findViewById(R.id.pay_order_btn_pay);
    }

    /**
     * Runs again after the order is created. isFromCart is then false, so the address edit link is
     * hidden and the remark is locked.
     */
    private void setupEventListeners() {
        topBar.setOnTopBarClickListener(this);
        btnPay.setOnClickListener(this);
        if (isFromCart()) {
            layoutAddress.setOnClickListener(this);
            tvEditAddress.setOnClickListener(this);
            tvCoupon.setOnClickListener(this);
        } else {
            tvEditAddress.setVisibility(View.GONE);
            etRemark.setEnabled(false);
        }
    }

    private boolean isFromCart() {
        // Both parts matter: once created is true, the pay button pays the existing order instead
        // of creating a second one.
        return "shopping_cart".equals(flag) && !created;
    }

    /**
     * Money in the order is in cents; a coupon's amount is in yuan. From the cart the amount to
     * pay is the preview's less the chosen coupon, as c.order.add charges it.
     */
    private void showOrder() {
        listView.setAdapter(new ProductAdapter(this, order.getProducts()));
        // Cents to yuan: 12345 becomes 123.45.
        tvGoodsMoney.setText(yuan(order.getProduct_total_money() / 100d));
        tvFreight.setText(yuan(order.getFreight() / 100d));
        tvFavorable.setText(yuan(order.getFavorable_money() / 100d));
        double payMoney;
        if (isFromCart()) {
            double couponMoney = coupon == null ? 0 : coupon.getCoupon_money();
            tvCoupon.setText(coupon == null ? "选择优惠券" : coupon.getCoupon_name() + " -" + yuan(couponMoney));
            // Example: a preview of 5000 cents with a 10-yuan coupon pays 40.0, while a 60-yuan
            // coupon is floored at 0.
            payMoney = Math.max(0, order.getReal_pay_money() / 100d - couponMoney);
        } else {
            // A created or unpaid order shows the coupon amount and unpaid money the server
            // recorded, with no local deduction.
            tvCoupon.setText(yuan(order.getUse_coupon_money() / 100d));
            payMoney = order.getUnpaid_money() / 100d;
        }
        tvPayMoney.setText(yuan(payMoney));
        showReceiver();
    }

    private String yuan(double money) {
        // Rounds first, then prints the double as it is, so 40 shows as "¥40.0" and 12.5 as
        // "¥12.5", not with two fixed decimals.
        return String.format("¥%s", NumberUtils.round(money));
    }

    private void showReceiver() {
        // Orders already placed show their delivery_info; the cart flow keeps whatever the address
        // picker returned.
        if (!isFromCart() && order.getDelivery_info() != null) {
            address = order.getDelivery_info();
        }
        if (address != null) {
            tvContact.setText(address.getContact());
            tvPhone.setText(address.getPhone());
            tvAddress.setText(address.getAddress());
        } else if (receiverInfo != null) {
            tvContact.setText(receiverInfo.getContact());
            tvPhone.setText(receiverInfo.getPhone());
            tvAddress.setText(receiverInfo.getFullAddress());
        } else {
            // Only the address line changes here; contact and phone keep any earlier text.
            tvAddress.setText("请选择收货地址");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_order_layout_address:
                Bundle bundle = new Bundle();
                // This flag asks the address list to return a pick, which arrives with result code
                // 103.
                bundle.putString("flag", "submit_order_select_address");
                Intent intent = new Intent(this, AddressListActivity.class);
                intent.putExtra("extra_data", bundle);
                startActivityForResult(intent, SELECT_ADDRESS_REQUEST_CODE);
                break;
            case R.id.pay_order_tv_edit_address:
                Intent edit = new Intent(this, AddressEditActivity.class);
                // The edit screen gets the current receiver and returns the edited one with
                // RESULT_OK.
                edit.putExtra("receiver_info", receiverInfo);
                startActivityForResult(edit, EDIT_ADDRESS_REQUEST_CODE);
                break;
            case R.id.pay_order_tv_coupon:
                // When the order has no coupons, tapping does nothing.
                if (order.getCoupons() != null) {
                    Intent select = new Intent(this, SelectCouponActivity.class);
                    select.putExtra("coupons", order.getCoupons());
                    startActivityForResult(select, SELECT_COUPON_REQUEST_CODE);
                }
                break;
            case R.id.pay_order_btn_pay:
                if (isFromCart()) {
                    addOrder();
                } else {
                    payOrder();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            // A picker closed without data leaves the screen as it was.
            return;
        }
        // 102 and 103 are the result codes the coupon and address pickers send with their
        // selection.
        if (requestCode == SELECT_COUPON_REQUEST_CODE && resultCode == 102) {
            coupon = (Coupon) data.getSerializableExtra("selected_coupon");
        } else if (requestCode == SELECT_ADDRESS_REQUEST_CODE && resultCode == 103) {
            address = (Address) data.getSerializableExtra("address");
        } else if (requestCode == EDIT_ADDRESS_REQUEST_CODE && resultCode == RESULT_OK) {
            receiverInfo = (ReceiverInfo) data.getSerializableExtra("receiver_info");
            // Clearing address lets the edited receiver show and be sent, since address wins
            // otherwise.
            address = null;
        }
        showOrder();
    }

    /**
     * Joins product_id*num pairs with underscores: product 12 twice and product 30 once give
     * "12*2_30*1", and an empty product list gives "".
     */
    private String getProductIds() {
        StringBuilder sb = new StringBuilder();
        for (Product product : order.getProducts()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(product.getProduct_id()).append("*").append(product.getNum());
        }
        return sb.toString();
    }

    /**
     * An address picked from the list carries its full text, so the region is left empty; the
     * saved receiver sends its region with the detail address.
     */
    private void addOrder() {
        // No order is sent without a receiver of either kind.
        if (address == null && receiverInfo == null) {
            ToastUtils.showToast(this, "请选择收货地址");
            return;
        }
        String userId = UserPrefs.getUser(getApplicationContext()).getUser_id();
        String remark = etRemark.getText().toString();
        // An empty coupon_sn means no coupon.
        String couponSn = coupon == null ? "" : coupon.getCoupon_sn();
        showDialog("正在提交......");
        if (address != null) {
            // Region ids of 0 and names of "" are sent for province, city and district here.
            orderApi.addOrder(this, userId, getProductIds(), 0, "", 0, "", 0, "", address.getAddress(),
                    address.getPhone(), address.getContact(), address.getSend_contact(), remark, couponSn,
                    addOrderCallback);
        } else {
            // City and district may be absent; they are then sent as 0 and "", like a missing
            // region.
            orderApi.addOrder(this, userId, getProductIds(), receiverInfo.getProvince().getProvince_id(),
                    receiverInfo.getProvince().getProvince_name(),
                    receiverInfo.getCity() == null ? 0 : receiverInfo.getCity().getCity_id(),
                    receiverInfo.getCity() == null ? "" : receiverInfo.getCity().getCity_name(),
                    receiverInfo.getDistrict() == null ? 0 : receiverInfo.getDistrict().getDistrict_id(),
                    receiverInfo.getDistrict() == null ? "" : receiverInfo.getDistrict().getDistrict_name(),
                    receiverInfo.getDetailAddress(), receiverInfo.getPhone(), receiverInfo.getContact(),
                    receiverInfo.getSend_contact(), remark, couponSn, addOrderCallback);
        }
    }

    private final HttpCallback addOrderCallback = new HttpCallback() {
        @Override
        public void onSuccess(Object data) {
            closeDialog();
            Gson gson = new Gson();
            // The response is round-tripped through Gson JSON to map the untyped data onto Order.
            order = gson.fromJson(gson.toJson(data), Order.class);
            // created must be set before setupEventListeners and showOrder, since both branch on
            // isFromCart.
            created = true;
            setupEventListeners();
            showOrder();
            // Payment starts at once; if it fails, the next tap pays this order without recreating
            // it.
            payOrder();
        }

        @Override
        public void onMessage(String errorCode, String msg) {
            closeDialog();
            // A null message falls back to the generic order-failure text.
            ToastUtils.showToast(WXPayEntryActivity.this, msg == null ? "下单失败" : msg);
        }

        @Override
        public void onError(String msg) {
            closeDialog();
            ToastUtils.showToast(WXPayEntryActivity.this, msg);
        }
    };

    /**
     * Asks the server for a prepay order and hands it to the WeChat app, which answers in onResp.
     */
    private void payOrder() {
        String userId = UserPrefs.getUser(getApplicationContext()).getUser_id();
        showDialog("正在支付......");
        orderApi.payOrder(this, userId, order.getOrder_sn(), "weixin", new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                closeDialog();
                // The untyped data is turned back into JSON text so JsonUtils can read each field;
                // a missing field gives "".
                String json = new Gson().toJson(data);
                PayReq req = new PayReq();
                req.appId = JsonUtils.optStringFromString(json, "appid", WX_APP_ID);
                req.partnerId = JsonUtils.optStringFromString(json, "partnerid", "");
                req.prepayId = JsonUtils.optStringFromString(json, "prepayid", "");
                req.nonceStr = JsonUtils.optStringFromString(json, "noncestr", "");
                req.timeStamp = JsonUtils.optStringFromString(json, "timestamp", "");
                req.packageValue = JsonUtils.optStringFromString(json, "package", "");
                req.sign = JsonUtils.optStringFromString(json, "sign", "");
                // The reply comes back through handleIntent to onResp, not to this callback.
                api.sendReq(req);
            }

            @Override
            public void onMessage(String errorCode, String msg) {
                closeDialog();
                ToastUtils.showToast(WXPayEntryActivity.this, msg == null ? "支付失败" : msg);
            }

            @Override
            public void onError(String msg) {
                closeDialog();
                ToastUtils.showToast(WXPayEntryActivity.this, msg);
            }
        });
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay replies are handled; any other response type returns at once.
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The cart is emptied only for cart orders, and listeners hear "shopping_cart_clear"
            // after the empty cart is saved.
            if ("shopping_cart".equals(flag)) {
                CartManager.getInstance(this).clear();
                broadcastManager.sendBroadcast(new Intent("shopping_cart_clear"));
            }
            // "order_pay" is sent on success and on failure alike, so order screens can refresh
            // either way.
            broadcastManager.sendBroadcast(new Intent("order_pay"));
            Intent intent = new Intent(this, PaySuccessActivity.class);
            intent.putExtra("order", order);
            // PaySuccessActivity gets the order before this activity finishes.
            startActivity(intent);
            finish();
        } else {
            // The order stays unpaid; the order list shows it with its pay button.
            broadcastManager.sendBroadcast(new Intent("order_pay"));
            ToastUtils.showToast(this, "支付未完成");
        }
    }

    private void showDialog(String message) {
        // Each call makes a new dialog, and the field then points at it for closeDialog.
        dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.show();
    }

    private void closeDialog() {
        // The isShowing check means closing twice, or with no dialog, does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onLeftClick() {
        // Back closes the screen without paying.
        finish();
    }

    @Override
    public void onRightClick() {

    }
}
