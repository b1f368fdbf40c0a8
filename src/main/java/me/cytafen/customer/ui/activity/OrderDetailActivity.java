/*
 * Loads one order by its number, renders its status, parties, products, amounts and review, and
 * sends the user on to pay, confirm receipt, review, cancel, after-sale, support chat or a
 * tracking page. onCreate reads the intent extras, binds views and listeners, then fetches; each
 * fetch ends either in showOrderDetail or in the net-error stub. The order field is shared state:
 * each successful load replaces it, and the action button, chat and cancel and after-sale menu
 * items act on whatever was loaded last. getOrderDetail hides the body behind a loading stub,
 * while onRefresh reloads behind the pull-to-refresh spinner only.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.g;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.bean.Address;
import me.cytafen.customer.bean.Comment;
import me.cytafen.customer.bean.ExpressInfo;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.im.ImManager;
import me.cytafen.customer.ui.widget.ActionSheetDialog;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.NumberUtils;
import me.cytafen.customer.util.StringUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;
import me.cytafen.customer.wxapi.WXPayEntryActivity;

/**
 * Shows one order: it loads the details by order number, offers pay, confirm-receipt or evaluation depending
 * on status, and has a top-bar menu for cancel, after-sale, refresh and call actions.
 * Pull-to-refresh reloads the details in place.
 */
public class OrderDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        TopBar.OnTopBarClickListener {
    private static final String TAG = OrderDetailActivity.class.getSimpleName();
    /**
     * Request code for AfterSaleActivity; onActivityResult pairs it with RESULT_OK to trigger a
     * spinner refresh.
     */
    private static final int AFTER_SALE_REQUEST_CODE = 1010;
    /**
     * Request code for EvaluateOrderActivity; a result code of 200 for it triggers a full reload.
     */
    private static final int INTENT_REQUEST_EVALUATE_ORDER = 100;

    /**
     * Created in setupViews, so any load must run after that call.
     */
    private OrderApi orderApi;

    private View layoutBody;
    private TopBar topBar;
    private SwipeRefreshLayout refreshLayout;

    private View layoutOrderContent;
    private TextView tvOrderSn;
    private TextView tvOrderStatus;
    private TextView tvReceiverName;
    private TextView tvReceiverAddress;
    private TextView tvUserPhone;
    private TextView tvPayTime;
    private TextView tvOrderCreatedTime;
    private TextView tvCutMoney;

    private TableLayout layoutProducts;
    private Button btnOrderDeal;

    private TextView tvOrderPayMoney; // 订单付款金额
    private TextView tvCommentContent; // 评价内容
    private TextView tvCommentTime; // 评价时间
    /**
     * Filled in star order (one to five) by setupViews; setImgsStar depends on that order to mark
     * the first N stars.
     */
    private List<ImageView> imgs = new ArrayList<ImageView>(); // 评价星级
    private TextView tvCouponMoney;// 优惠券金额 coupon-info coupon_money
    private TextView tvDeliveryFee;// 配送费
    private TextView tvOriginalPrice;// 订单原价 product_total_money
    private LinearLayout layoutOrderMoney; // 订单原价Layout
    private LinearLayout layoutCouponMoney; // 优惠券Layout
    private LinearLayout layoutDeliveryMoney; // 配送费layout
    private LinearLayout layoutPayMoney; // 支付金额layout
    private View layoutComment; // 评价内容
    private TextView tvPayMoneyHint;
    private TextView tvExpressName;
    private TextView tvExpressSn;
    private RelativeLayout expressLayout;
    private View btnLayout;
    private LinearLayout cutMoneyLayout;
    private TextView tvSendContact;
    private RelativeLayout customerServiceLayout;

    /**
     * Null until the first load; after that it also records that the stub has been inflated, so
     * later calls only toggle visibility.
     */
    private ViewStub layoutLoading;
    /**
     * Same lazy inflation as layoutLoading; the retry button is wired only on the first inflation.
     */
    private ViewStub layoutNetError;

    /**
     * Replaced by the product list of each loaded order; drawProductsLayout reads it.
     */
    private List<Product> products = new ArrayList<Product>();
    private Order order;
    /**
     * The key used for every fetch; it comes from the launch bundle, or falls back to the number
     * of the serialized order.
     */
    private String orderSn;
    /**
     * The launch bundle's "from" value; "from_push" changes what back and the top-bar left button
     * do.
     */
    private String flag;
    /**
     * True only after the last fetch succeeded; it decides whether the menu offers a refresh item.
     */
    private boolean isLoadSuccess;
    private ExpressInfo expressInfo;
    private Address deliveryAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // Order matters: getData supplies orderSn, and setupViews creates orderApi and the views,
        // before getOrderDetail uses them.
        getData();
        setupViews();
        setupListeners();
        getOrderDetail();
    }

    private void getOrderDetail() {
        // With no network the request is skipped and the error stub, whose retry button calls back
        // here, is shown instead.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, "网络连接不可用");
            setNetErrorLayout();
            return;
        }
        String userId = UserPrefs.getUser(this).getUser_id();
        // The number from the bundle wins; the serialized order's number is used only when the
        // bundle gave none.
        if (StringUtils.isNullOrEmpty(orderSn) && order != null) {
            orderSn = order.getOrder_sn();
        }
        // 界面处理，隐藏body 显示loading
        layoutBody.setVisibility(View.GONE);
        setLoadingLayout();
        // The user id comes from the stored user, so a logged-in user must be present in
        // UserPrefs.
        getOrderDetailById(userId);
    }

    private void getOrderDetailById(String userId) {
        orderApi.getOrderDetail(this, userId, orderSn, new HttpCallback() {

            @Override
            public void onSuccess(Object content) {
                // Set before rendering so that the menu opened afterwards offers a refresh.
                isLoadSuccess = true;
                refreshLayout.setRefreshing(false);
                // 界面处理，显示body隐藏loading
                if (layoutLoading != null) {
                    layoutLoading.setVisibility(View.GONE);
                }
                // The body is hidden by getOrderDetail but not by onRefresh, so this restores it
                // only when needed.
                if (layoutBody.getVisibility() == View.GONE) {
                    layoutBody.setVisibility(View.VISIBLE);
                }
                Gson gson = new Gson();
                // The callback content is serialized back to JSON and parsed again, turning the
                // generic parsed form into an Order.
                order = gson.fromJson(gson.toJson(content), Order.class);
                showOrderDetail();
            }


            @Override
            public void onMessage(String code, String message) {
                // As onError, with the server's message.
                isLoadSuccess = false;
                refreshLayout.setRefreshing(false);
                if (layoutLoading != null) {
                    layoutLoading.setVisibility(View.GONE);
                }
                ToastUtils.showToast(OrderDetailActivity.this, message);
                setNetErrorLayout();
            }

            @Override
            public void onError(String error) {
                // Unlike onMessage, no toast is shown, only the error stub.
                isLoadSuccess = false;
                if (layoutLoading != null) {
                    layoutLoading.setVisibility(View.GONE);
                }
                refreshLayout.setRefreshing(false);
                setNetErrorLayout();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // setIntent makes getData read the new extras; order is then replaced, and orderSn and
            // flag are replaced only if the new intent carries the bundle.
            setIntent(intent);
            getData();
            getOrderDetail();
        }
    }

    /**
     * Called only after a successful load; it sets every section's visibility from the current
     * order, so a reload can show or hide sections.
     */
    private void showOrderDetail() {
        if (order == null) {
            return;
        }
        // Order number and status each fall back to a fixed text when the server sends none.
        tvOrderSn.setText(TextUtils.isEmpty(order.getOrder_sn()) ? "订单号：无" : "订单号：" + order.getOrder_sn());
        tvOrderStatus.setText(order.getStatus_value() == null ? "订单异常" : order.getStatus_value());
        // This calls equals on the status itself, so a null status throws here. These statuses
        // must match the checks in onClick, which act on the button this sets up.
        if (order.getStatus().equals("not_paying")) {
            btnLayout.setVisibility(View.VISIBLE);
            layoutComment.setVisibility(View.GONE);
            btnOrderDeal.setBackgroundResource(R.drawable.rectangle_red_with_corner);
            btnOrderDeal.setText("去支付");
        } else if (order.getStatus().equals("delivery")) {
            btnLayout.setVisibility(View.VISIBLE);
            layoutComment.setVisibility(View.GONE);
            btnOrderDeal.setBackgroundResource(R.drawable.rectangle_app_theme_with_corner);
            btnOrderDeal.setText("确认收货");
        } else if (order.getStatus().equals("finished") && order.getComment() == null) {
            btnLayout.setVisibility(View.VISIBLE);
            btnOrderDeal.setBackgroundResource(R.drawable.rectangle_app_theme_with_corner);
            btnOrderDeal.setText("去评价");
        } else {
            btnLayout.setVisibility(View.GONE);
        }
        Comment comment = order.getComment();
        // Comment visibility is decided again here from the comment alone, after the status
        // branches above.
        layoutComment.setVisibility(comment == null ? View.GONE : View.VISIBLE);
        if (comment != null) {
            tvCommentContent.setText(comment.getComment_content());
            tvCommentTime.setText(comment.getCreate_time());
            setImgsStar(comment.getStar());
        }

        // Kept in a field; when the order has no delivery info, the previous texts stay as they
        // were.
        deliveryAddress = order.getDelivery_info();
        if (deliveryAddress != null) {
            tvReceiverName.setText("收件人：" + deliveryAddress.getContact());
            tvSendContact.setText("发件人：" + (TextUtils.isEmpty(deliveryAddress.getSend_contact()) ? "小铺" : deliveryAddress.getSend_contact()));
            tvReceiverAddress.setText(deliveryAddress.getAddress());
            tvUserPhone.setText(deliveryAddress.getPhone()); // phone

        }
        expressInfo = order.getExpress_info();
        // Tracking is shown only with a non-empty express number; onClick uses this same
        // expressInfo to build the tracking link.
        if (expressInfo != null && !TextUtils.isEmpty(expressInfo.getExpress_sn())) {
            expressLayout.setVisibility(View.VISIBLE);
            tvExpressSn.setText(expressInfo.getExpress_sn());
            tvExpressName.setText(expressInfo.getExpress_name());
        } else {
            expressLayout.setVisibility(View.GONE);
        }
        // A null product list leaves the table as last drawn.
        products = order.getProducts();
        if (products != null) {
            drawProductsLayout();
        }
        // 订单原价
        tvOriginalPrice.setText(String.format("¥%s", NumberUtils.round(order.getProduct_total_money() / 100d)));
        // Amounts are stored in hundredths: for example 1250 becomes 12.5 before formatting, and
        // here it is also passed through NumberUtils.round.
        String couponSn = order.getCoupon_sn();
        if (couponSn != null && !TextUtils.isEmpty(couponSn)) { // 优惠券
            layoutCouponMoney.setVisibility(View.VISIBLE);
            // The coupon amount is formatted without NumberUtils.round, so 500 shows as "- ¥5.0".
            tvCouponMoney.setText(String.format("- ¥%s", order.getUse_coupon_money() / 100d));
            // A positive unpaid amount is shown as due ("应付金额"); otherwise the real paid amount is
            // shown as paid ("实付金额"). Unpaid 0 with real 990 shows "¥9.9".
            if (order.getUnpaid_money() > 0) { // 应付金额
                tvOrderPayMoney.setText(String.format("¥%s", NumberUtils.round(order.getUnpaid_money() / 100d)));
                tvPayMoneyHint.setText("应付金额");
            } else {
                // ¥ real_pay_money
                tvOrderPayMoney.setText( // 实付金额
                        String.format("¥%s", order.getReal_pay_money() / 100d));
                tvPayMoneyHint.setText("实付金额");
            }
        } else {
            // Same due-or-paid choice as the coupon branch; only the coupon row's visibility
            // differs.
            layoutCouponMoney.setVisibility(View.GONE);
            if (order.getUnpaid_money() > 0) { // 应付金额
                tvOrderPayMoney.setText(String.format("¥%s", NumberUtils.round(order.getUnpaid_money() / 100d)));
                tvPayMoneyHint.setText("应付金额");
            } else {
                // ¥ real_pay_money
                tvOrderPayMoney.setText( // 实付金额
                        String.format("¥%s", order.getReal_pay_money() / 100d));
                tvPayMoneyHint.setText("实付金额");
            }
        }
        // Greater than zero after dividing by 100 means the stored value is positive; it is shown
        // without a currency sign, e.g. 300 as "3.0".
        if (order.getFavorable_money() / 100d > 0) {
            cutMoneyLayout.setVisibility(View.VISIBLE);
            tvCutMoney.setText(String.valueOf(order.getFavorable_money() / 100d));
        } else {
            cutMoneyLayout.setVisibility(View.GONE);
        }
        // 配送费
        layoutDeliveryMoney.setVisibility(View.VISIBLE);
        tvDeliveryFee.setText(String.format("¥%s", NumberUtils.round(order.getFreight() / 100d)));
        // 支付时间
        tvPayTime.setText(TextUtils.isEmpty(order.getPaid_time()) ? "未完成支付" : order.getPaid_time()); // paid_time
        tvOrderCreatedTime.setText(order.getCreate_time()); // create_time 订单创建时间
    }

    /**
     * Marks the first level stars as checked, e.g. level 3 colors stars one to three; imgs holds
     * five entries.
     */
    private void setImgsStar(int level) {
        for (int i = 0; i < level; i++) {
            imgs.get(i).setBackgroundResource(R.mipmap.ic_order_detail_comment_rating_checked);
        }

    }

    /**
     * Rebuilds the table from scratch on each render, one row per product with name, quantity and
     * price.
     */
    private void drawProductsLayout() {
        layoutProducts.removeAllViews();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            TableRow tableRow = new TableRow(this);
            // 商品名 商品数 商品 价格相关View
            TextView tvName = new TextView(this);
            TextView tvProductNum = new TextView(this);
            TextView tvPrice = new TextView(this);
            tvProductNum.setGravity(Gravity.CENTER_VERTICAL);
            // set productName
            tvName.setText(product.getProduct_name());
            tvName.setTextColor(getResources().getColor(R.color.app_text_gray));
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            // Middle rows get no top padding; the first and last rows, and a single row, get 10 on
            // top as well. With 3 products, rows 0 and 2 take the else branch and row 1 takes this
            // one.
            if (i > 0 && i < products.size() - 1) {
                tvName.setPadding(0, 0, 0, 10);
                tvProductNum.setPadding(10, 0, 10, 10);
                tvPrice.setPadding(0, 0, 0, 10);
            } else {
                // 设置Padding
                tvName.setPadding(0, 10, 0, 10);
                tvProductNum.setPadding(10, 10, 10, 10);
                tvPrice.setPadding(0, 10, 0, 10);
            }
            // Names are cut to one line with an ellipsis, so long names don't push the quantity
            // and price columns.
            tvName.setMaxEms(10);
            tvName.setEllipsize(TextUtils.TruncateAt.END);
            tvName.setSingleLine(true);
            tvName.setLayoutParams(new TableRow.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            // set Product Num
            tvProductNum.setText(String.format("x%d", product.getNum()));
            tvProductNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            tvProductNum.setLayoutParams(new TableRow.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            // set priice
            tvPrice.setText(String.format("¥%s", product.getPrice() / 100d));
            tvPrice.setTextColor(getResources().getColor(R.color.app_text_gray));
            tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            tvPrice.setLayoutParams(new TableRow.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            tvPrice.setGravity(Gravity.END | Gravity.CLIP_VERTICAL);
            // 添加个Padding
            tableRow.setPadding(0, 15, 0, 15);
            tableRow.addView(tvName);
            tableRow.addView(tvProductNum);
            tableRow.addView(tvPrice);
            layoutProducts.addView(tableRow);
        }
    }

    private void setLoadingLayout() {
        // Both overlays hide the body first, so only one of body, loading or error is visible.
        if (layoutBody.getVisibility() == View.VISIBLE) {
            layoutBody.setVisibility(View.GONE);
        }
        if (layoutLoading == null) {
            layoutLoading = (ViewStub) findViewById(R.id.order_detail_loading_layout);
            // A ViewStub can inflate only once; later calls go through the else branch, where
            // setVisibility acts on the inflated view.
            layoutLoading.inflate();
        } else {
            layoutLoading.setVisibility(View.VISIBLE);
        }
    }

    private void setNetErrorLayout() {
        if (layoutBody.getVisibility() == View.VISIBLE) {
            layoutBody.setVisibility(View.GONE);
        }
        if (layoutNetError == null) {
            layoutNetError = (ViewStub) findViewById(R.id.order_detail_layout_net_error);
            View view = layoutNetError.inflate();
            Button button = (Button) view.findViewById(R.id.net_eroor_btn);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Retry hides the error view and goes through getOrderDetail, which checks the
                    // network again.
                    layoutNetError.setVisibility(View.GONE);
                    getOrderDetail();
                }
            });
        } else {
            layoutNetError.setVisibility(View.VISIBLE);
        }
    }


    private void getData() {
        // The serialized order is read unconditionally and may be null; getOrderDetail then needs
        // orderSn from the bundle.
        order = (Order) getIntent().getSerializableExtra("order");
        Bundle bundle = getIntent().getBundleExtra("extra_data");
        if (bundle != null) {
            flag = bundle.getString("from");
            orderSn = bundle.getString("order_sn");
        }
    }

    /**
     * Puts the caller's bundle under "extra_data", the key getData reads for "from" and
     * "order_sn".
     */
    public static void startActivity(Context cxt, Bundle bundle) {
        Intent intent = new Intent(cxt, OrderDetailActivity.class);
        intent.putExtra("extra_data", bundle);
        // NEW_TASK lets a context that is not an activity start this screen; CLEAR_TOP removes
        // activities above an existing instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cxt.startActivity(intent);
    }

    /**
     * This activity handles clicks for the action button, the customer-service row and the express
     * number, plus the top bar and refresh.
     */
    private void setupListeners() {
        topBar.setOnTopBarClickListener(this);
        btnOrderDeal.setOnClickListener(this);
        customerServiceLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        tvExpressSn.setOnClickListener(this);
    }

    private void setupViews() {
        orderApi = new OrderApi();
        topBar = (TopBar) findViewById(R.id.order_detail_top);
        layoutBody = findViewById(R.id.order_detail_body);
        layoutOrderContent = findViewById(R.id.order_detail_layout_content);
        // Most views are looked up inside the content layout; the action button, its container,
        // the service row and the stars are found from the activity root.
        refreshLayout = (SwipeRefreshLayout) layoutOrderContent
                .findViewById(R.id.order_detail_conetnt_refresh_layout);
        // The spinner cycles through these three colors while refreshing.
        refreshLayout.setColorSchemeColors(Color.parseColor("#63ac5b"), Color.parseColor("#ee2424"),
                Color.parseColor("#ff8c00"));
        tvOrderSn = (TextView) layoutOrderContent.findViewById(R.id.order_detail_conetnt_tv_order_sn);
        tvOrderStatus = (TextView) layoutOrderContent.findViewById(R.id.order_detail_conetnt_tv_order_status);
        tvReceiverName = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_user_name);
        tvReceiverAddress = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_address);
        tvUserPhone = (TextView) layoutOrderContent.findViewById(R.id.order_detail_conetnt_tv_user_phone);
        tvPayTime = (TextView) layoutOrderContent.findViewById(R.id.order_detail_conetnt_tv_pay_time);
        tvOrderCreatedTime = (TextView) layoutOrderContent
                .findViewById(R.id.order_detail_conetnt_tv_time_created);
        layoutProducts = (TableLayout) layoutOrderContent
                .findViewById(R.id.order_detail_content_tablelayout);
        btnOrderDeal = (Button) findViewById(R.id.order_detail_btn_deal_order);
        btnLayout = findViewById(R.id.order_detail_btn_layout);
        tvOrderPayMoney = (TextView) layoutOrderContent
                .findViewById(R.id.order_detail_content_tv_pay_money);
        layoutComment = layoutOrderContent.findViewById(R.id.order_detail_content_layout_comment);
        tvCommentContent = (TextView) layoutOrderContent
                .findViewById(R.id.order_detail_conetnt_tv_comment_content);
        tvCommentTime = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_comment_tv_time);
        tvOriginalPrice = (TextView) layoutOrderContent
                .findViewById(R.id.order_detail_content_tv_original_money);
        tvCouponMoney = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_coupon);
        layoutOrderMoney = (LinearLayout) layoutOrderContent
                .findViewById(R.id.order_detail_content_layout_order_money);
        layoutCouponMoney = (LinearLayout) layoutOrderContent
                .findViewById(R.id.order_detail_content_layout_coupon);
        layoutDeliveryMoney = (LinearLayout) layoutOrderContent
                .findViewById(R.id.order_detail_content_layout_delivery_fee);
        layoutPayMoney = (LinearLayout) layoutOrderContent
                .findViewById(R.id.order_detail_content_layout_pay_money);
        tvDeliveryFee = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_delivery_fee);

        tvPayMoneyHint = (TextView) layoutOrderContent
                .findViewById(R.id.order_detail_content_tv_pay_money_hint);
        tvExpressName = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_express_name);
        tvExpressSn = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_express_sn);
        expressLayout = (RelativeLayout) layoutOrderContent
                .findViewById(R.id.order_detail_content_express_layout);
        tvCutMoney = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_cut_money);
        tvSendContact = (TextView) layoutOrderContent.findViewById(R.id.order_detail_content_tv_send_contact);
        cutMoneyLayout = (LinearLayout) layoutOrderContent
                .findViewById(R.id.order_detail_content_layout_cut_money);
        customerServiceLayout = (RelativeLayout) findViewById(R.id.order_detail_customer_service_layout);


        // Added in star order; setImgsStar indexes this list from zero.
        imgs.add((ImageView) findViewById(R.id.order_detail_content_img_star_one));
        imgs.add((ImageView) findViewById(R.id.order_detail_content_img_star_two));
        imgs.add((ImageView) findViewById(R.id.order_detail_content_img_star_three));
        imgs.add((ImageView) findViewById(R.id.order_detail_content_img_star_four));
        imgs.add((ImageView) findViewById(R.id.order_detail_content_img_star_five));


    }

    @Override
    public void onClick(View v) {
        // The actions here follow the same statuses that decide the button's label and
        // visibility in showOrderDetail.
        if (v.getId() == btnOrderDeal.getId()) {
            // Unpaid orders go to payment with the whole order passed as a serializable extra.
            if (order.getStatus().equals("not_paying")) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("order", order);
                WXPayEntryActivity.startActivity(this, bundle);
            } else if (order.getStatus().equals("delivery")) {
                // Confirming receipt needs an explicit yes; the negative button only closes the
                // dialog.
                new AlertDialog.Builder(this)
                        .setMessage("您确认已收到货了吗？")
                        .setTitle("确认收货")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmReceipt();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
            } else if (order.getStatus().equals("finished")) {
                Intent intent = new Intent(this, EvaluateOrderActivity.class);
                intent.putExtra("order_sn", order.getOrder_sn());
                // A result code of 200 from the evaluation screen reloads the order in
                // onActivityResult.
                startActivityForResult(intent, INTENT_REQUEST_EVALUATE_ORDER);
            }

        } else if (customerServiceLayout.getId() == v.getId()) {
            startCustomerService();
        } else if (tvExpressSn.getId() == v.getId() && expressInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", "http://m.kuaidi100.com/index_all.html?type=" + expressInfo
                    .getExpress_name() + "&postid=" + expressInfo.getExpress_sn());
            WebWithMenuActivity.startActivity(this, bundle, true);
        }
    }

    private void confirmReceipt() {
        // The progress dialog stays up until one of the three callbacks dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("正在加载......");
        dialog.show();
        String userId = UserPrefs.getUser(getApplicationContext()).getUser_id();
        orderApi.completeOrder(getApplicationContext(), userId, order.getOrder_sn(), new HttpCallback() {

            @Override
            public void onSuccess(Object content) {
                Toast.makeText(OrderDetailActivity.this, "确认收货成功", Toast.LENGTH_SHORT).show();
                // Hidden at once so the button can't be pressed again while onRefresh reloads the
                // order.
                btnLayout.setVisibility(View.GONE);
                dialog.dismiss();
                onRefresh();
            }

            @Override
            public void onMessage(String code, String message) {
                // On failure, the dialog closes and the user is told why.
                dialog.dismiss();
                ToastUtils.showToast(OrderDetailActivity.this, message);
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();
                // Unlike the detail load, a transport error here shows the raw error text.
                ToastUtils.showToast(OrderDetailActivity.this, error);
            }
        });
    }


    private void startCustomerService() {
        // Does nothing if no user is logged in.
        if (UserPrefs.isUserLogined(getApplicationContext())) {

            // The order's group id must be a decimal integer string, or Integer.parseInt throws
            // NumberFormatException.
            EServiceContact eServiceContact = new EServiceContact("微仓大内总管", Integer.parseInt(order
                    .getYunwang_groupid()));
            startActivity(ImManager.getInstance().getImKit().getChattingActivityIntent(eServiceContact));
            // The chat screen is started first, then the order number is sent into that
            // conversation.
            sendTWMessage(eServiceContact);
        }
    }

    private void sendTWMessage(EServiceContact eServiceContact) {
        String orderSn = order.getOrder_sn();
        // The order number is passed to g.e, and its YWMessage result goes to the conversation
        // with the 10L value and a SendMessageCallback.
        YWMessage textMessage = g.e(orderSn);
        ImManager.getInstance().getImKit().getConversationService()
                .getConversation(eServiceContact).f().a(textMessage, 10L, new SendMessageCallback());
    }

    /**
     * Each outcome is only logged; the user sees no feedback on success, failure or progress.
     */
    class SendMessageCallback implements IWxCallback {

        @Override
        public void onSuccess(Object... result) {
            Log.i(TAG, "sendMessageSuccess");
        }

        @Override
        public void onError(int code, String info) {
            Log.i(TAG, "sendMessageError");
        }

        @Override
        public void onProgress(int progress) {
            Log.i(TAG, "sendMessageProgress");
        }

    }

    @Override
    public void onRefresh() {
        // Reuses orderSn and skips both the network check and the loading stub; swipe, the menu
        // refresh, after-sale results and confirmed receipt all come here.
        getOrderDetailById(UserPrefs.getUser(this).getUser_id());
    }

    @Override
    public void onLeftClick() {
        finishActivity();
    }

    private void finishActivity() {
        // When opened from a push, going back opens MainActivity instead of calling finish.
        if (!StringUtils.isNullOrEmpty(flag) && flag.equals("from_push")) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is taken over and consumed; repeated key events go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finishActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRightClick() {
        showMenuDialog();
    }

    private void showMenuDialog() {
        // check the order is allow cancel
        // wheather the order is allow after sale, if allow after sale, show the menu item
        ActionSheetDialog dialog = new ActionSheetDialog(this).builder();
        // The item appears only for the exact string "yes"; null or any other value, or no order
        // loaded, hides it.
        if (order != null && order.getIs_allow_cancel() != null && order.getIs_allow_cancel().equals("yes")) {
            dialog.addSheetItem("取消订单", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

                @Override
                public void onClick(int which) {
                    Intent intent = new Intent(OrderDetailActivity.this, CancelOrderActivity.class);
                    intent.putExtra("order", order);
                    // Request code 101 pairs with result code 1 in onActivityResult to reload
                    // after a cancel.
                    startActivityForResult(intent, 101);
                }
            });
        }
        if (order != null && order.getIs_allow_after_sale() != null && order.getIs_allow_after_sale().equals("yes")) {
            dialog.addSheetItem("发起售后", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

                @Override
                public void onClick(int which) {
                    Intent intent = new Intent(OrderDetailActivity.this, AfterSaleActivity.class);
                    intent.putExtra("order", order);
                    startActivityForResult(intent, AFTER_SALE_REQUEST_CODE);
                }
            });
        }
        // Refresh is offered only after a successful load; after a failure the error stub's retry
        // is the way to reload.
        if (isLoadSuccess) {
            dialog.addSheetItem("刷新订单", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

                @Override
                public void onClick(int which) {
                    // The spinner is started by hand because onRefresh called directly doesn't
                    // start it.
                    refreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
        dialog.addSheetItem("联系我们", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

            @Override
            public void onClick(int which) {
                // start call
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000")));
            }
        });

        // The sheet closes on back or on a touch outside it.
        dialog.setCancelable(true).setCanceledOnTouchOutside(true).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel and evaluation results reload through getOrderDetail with the loading stub, while
        // an after-sale result reloads behind the spinner.
        if (requestCode == 101 && resultCode == 1) {
            // 取消订单成功了,请求界面
            getOrderDetail();
        } else if (requestCode == INTENT_REQUEST_EVALUATE_ORDER && resultCode == 200) {
            getOrderDetail();
        } else if (requestCode == AFTER_SALE_REQUEST_CODE && resultCode == RESULT_OK) {
            // 发起了售后，刷新界面
            refreshLayout.setRefreshing(true);
            onRefresh();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
