/*
 * Shows one product fetched from the server and lets the user add it to the cart, buy it, contact
 * customer service over the IM kit, share it or save its pictures. On creation, views are bound
 * first, then listeners are attached, then the product id is resolved from a deep link or from
 * intent extras. That id drives one detail request, and its callback fills the screen and sets the
 * shared isSuccess flag. Click handlers check isSuccess before acting. A background bitmap task
 * later stores the main picture in thumb for sharing and saving. Cart changes are announced with a
 * local broadcast and reflected in the cart badge.
 */
package me.cytafen.customer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.g;
import com.alibaba.mobileim.kit.track.TrackBaseActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.ProductApi;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ProductPrice;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.im.ImManager;
import me.cytafen.customer.ui.widget.ActionSheetDialog;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.AppManager;
import me.cytafen.customer.util.BitmapLoadTask;
import me.cytafen.customer.util.CartManager;
import me.cytafen.customer.util.CollectionUtils;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.NumberUtils;
import me.cytafen.customer.util.ProductImageSaver;
import me.cytafen.customer.util.ShareUtil;
import me.cytafen.customer.util.StringUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * 商品详情
 */

public class ProductDetailActivity extends TrackBaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener, BitmapLoadTask.DownLoadCallBack {

    private static final String TAG = ProductDetailActivity.class.getSimpleName();
    /**
     * Request code for the login screen; onActivityResult matches it to resume the
     * customer-service flow after a successful login.
     */
    private static final int LOGIN_REQUEST_CODE = 1001;


    private TextView tvProductTitle;
    private TextView tvProductName;
    private TextView tvProductPrice;
    private TextView tvProductSize;
    private SimpleDraweeView productPicView;
    private LinearLayout layoutProductDesc;
    private Button btnAdd;
    private Button btnBuy;
    private TextView tvProductCount;
    private RelativeLayout layoutCustomerService;
    private Product product;
    private TopBar topBar;
    /**
     * Origin marker read from the extra_data bundle; the value "from_push" changes what back
     * navigation does in finishActivity.
     */
    private String flag;
    private ProductApi productApi;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true only when the detail request succeeds and to false on either failure path; cart,
     * buy, customer-service and save-image actions are ignored until it is true.
     */
    private boolean isSuccess;
    private RelativeLayout morePriceOneLayout;
    private RelativeLayout morePriceTwoLayout;
    private TextView tvMorePriceUnitOne;
    private TextView tvMorePriceOne;
    private TextView tvMorePriceUnitTwo;
    private TextView tvMorePriceTwo;
    private RelativeLayout morePriceThreeLayout;
    private TextView tvMorePriceUnitThree;
    private TextView tvMorePriceThree;
    private TextView tvPromotionTips;
    /**
     * Resolved in getProductInfo, either from the deep-link query or from extras, and passed to
     * the detail request.
     */
    private String productId;

    /**
     * Share target codes passed to ShareUtil.shareToWx; 0 and 1 pick the two share sheet items.
     */
    private static final int SEND_TO_WX_FREIND = 0;
    private static final int SEND_TO_WX_FREIND_CIRCLE = 1;
    /**
     * Holds the same reference as product after a successful load.
     */
    private Product tempProduct;
    private LinearLayout morePriceLayout;
    private TextView tvFreeDeliveryFeeLimit;
    private TextView tvDeliveryFee;
    private TextView tvProductMarketPrice;
    /**
     * Main product picture delivered asynchronously through onResult; it stays null until the
     * BitmapLoadTask finishes and is used by sharing and image saving.
     */
    private Bitmap thumb;
    private RelativeLayout shoppingCartLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: setupViews creates productApi and binds every view field, which
        // setupEventListeners and getProductInfo dereference.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        ShareUtil.init(getApplicationContext());
        // Registered with AppManager here and removed again in onDestroy, so the two calls stay
        // paired.
        AppManager.getInstance().addActivity(this);
        setupViews();
        setupEventListeners();
        getProductInfo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    @Override
    public void onResult(Bitmap bitmap) {
        this.thumb = bitmap;
    }

    private void getProductInfo() {
        // Without a network, no request is made and both bottom buttons are disabled, so the
        // screen shows no product data.
        if (NetworkUtils.isNetworkAvailable(this)) {
            // A VIEW intent is a deep link, and its product_id query parameter is the only source
            // of the id; flag stays null in that case.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                Uri uri = getIntent().getData();

                if (uri != null) {
                    productId = uri.getQueryParameter("product_id");
                }
            } else {

                // For normal launches a serialized product may be passed directly; a product_id
                // inside extra_data takes precedence over that product's own id.
                product = (Product) getIntent().getSerializableExtra("product");

                Bundle bundle = getIntent().getBundleExtra("extra_data");

                if (bundle != null) {
                    flag = bundle.getString("from");
                    productId = bundle.getString("product_id");
                }
                if (StringUtils.isNullOrEmpty(productId)) {
                    productId = product.getProduct_id();
                }
            }
            Log.i(TAG, String.valueOf(productId));
            getProductDetailById(productId);
        } else {
            Toast.makeText(this, "网络连接不可用，请检查您的网络", Toast.LENGTH_SHORT).show();

            setButtonsEnabled(false);
        }

        // The cart badge is refreshed whether or not the network check passed, since it reads only
        // local cart state.
        setBottomLayout();
    }

    private void setButtonsEnabled(boolean enabled) {

        // Toggles both bottom buttons together; the enabled state uses theme resource colors, and
        // the disabled state uses a fixed color with gray text.
        if (enabled) {
            btnAdd.setEnabled(true);
            btnAdd.setBackgroundColor(getResources().getColor(R.color.app_theme_color));
            btnAdd.setTextColor(getResources().getColor(R.color.white));
            btnBuy.setEnabled(true);
            btnBuy.setBackgroundColor(getResources().getColor(R.color.red));
            btnBuy.setTextColor(getResources().getColor(R.color.white));
        } else {
            btnAdd.setEnabled(false);
            btnAdd.setBackgroundColor(Color.parseColor("#cdcdcd"));
            btnAdd.setTextColor(getResources().getColor(R.color.app_text_gray));
            btnBuy.setEnabled(false);
            btnBuy.setBackgroundColor(Color.parseColor("#cdcdcd"));
            btnBuy.setTextColor(getResources().getColor(R.color.app_text_gray));
        }
    }

    public static void startActivity(Context context, Bundle data) {
        // Puts the caller's bundle under "extra_data", the key getProductInfo reads back for
        // "from" and "product_id".
        Intent intent = new Intent(context, ProductDetailActivity.class);
        intent.putExtra("extra_data", data);
        // NEW_TASK allows launching from a non-activity context; CLEAR_TOP reuses an existing
        // instance in the task and clears activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void setBottomLayout() {


        // The badge is hidden for an empty cart; otherwise it shows the total item count from
        // CartManager.
        if (CartManager.getInstance(this).isCartEmpty()) {

            tvProductCount.setVisibility(View.GONE);
        } else {
            int totalCount = CartManager.getInstance(this).getTotalNum();
            double totalPrice = CartManager.getInstance(this).getTotalPrice() + CartManager.getInstance(getApplicationContext()).getTotalFreight();
            tvProductCount.setVisibility(View.VISIBLE);
            tvProductCount.setText(String.valueOf(totalCount));

        }
    }

    private void getProductDetailById(String productId) {
        // On success the response is re-serialized and parsed by Gson into Product, which converts
        // whatever generic object the callback delivers into the typed bean.
        productApi.getProductDetail(productId, new HttpCallback() {
            @Override
            public void onSuccess(Object o) {
                // Marks the screen loaded before any view work, so the click handlers accept
                // actions from now on.
                isSuccess = true;
                setButtonsEnabled(true);
                Gson gson = new Gson();
                if (o != null) {
                    product = gson.fromJson(gson.toJson(o), Product.class);
                    tempProduct = product;
                    showProductDetail(product);


                    // Loads the main picture off the UI thread; the activity is both the context
                    // and the DownLoadCallBack, so the result lands in onResult.
                    BitmapLoadTask task = new BitmapLoadTask(ProductDetailActivity.this, ProductDetailActivity.this);
                    task.execute(product.getPic());
                }
            }

            @Override
            public void onMessage(String code, String message) {
                // The message path and the error path both disable the buttons and clear
                // isSuccess; only the toast text differs.
                setButtonsEnabled(false);
                isSuccess = false;
                Toast.makeText(ProductDetailActivity.this, "系统异常，商品详情获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                setButtonsEnabled(false);
                isSuccess = false;
                Toast.makeText(ProductDetailActivity.this, "连接失败，商品信息获取失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProductDetail(Product product) {

        // The top-bar right button opens the share sheet, so it is shown only once a product
        // exists.
        topBar.setRightVisible(View.VISIBLE);
        tvProductTitle.setText(product.getProduct_title());
        tvProductSize.setText(String.format("规格：%s/%s", product.getSize(), product.getUnit()));
        tvProductName.setText("商品：" + product.getProduct_name());

        // Money values are divided by 100 for display, so a freight of 1250 shows as "运费 ¥ 12.5".
        tvDeliveryFee.setText("运费 ¥ " + product.getFreight() / 100.00);
        tvProductMarketPrice.setText("市场价 ¥ " + product.getOriginal_price() / 100.00);
        // The free-delivery text is written only for a positive limit, for example 10 with unit
        // "箱" gives "满10箱包邮"; otherwise the view keeps its layout text.
        if (product.getFreight_free_limit_num() > 0) {
            tvFreeDeliveryFeeLimit.setText("满" + product.getFreight_free_limit_num() + product.getUnit() + "包邮");
        }
        if (TextUtils.isEmpty(product.getTips())) {
            tvPromotionTips.setVisibility(View.GONE);
        } else {
            tvPromotionTips.setVisibility(View.VISIBLE);
            tvPromotionTips.setText(product.getTips());
        }
        List<ProductPrice> productPrices = product.getMore_price();
        // With no tiered prices the single price line is shown, for example price 990 and unit "斤"
        // gives "¥9.9/斤"; otherwise the tier table replaces it.
        if (CollectionUtils.isEmpty(productPrices)) {
            tvProductPrice.setVisibility(View.VISIBLE);
            morePriceLayout.setVisibility(View.GONE);
            tvProductPrice.setText(String.format("¥%s/%s", product.getPrice() / 100.0, product.getUnit()));
        } else {
            tvProductPrice.setVisibility(View.GONE);
            morePriceLayout.setVisibility(View.VISIBLE);
            setMorePriceLayout(productPrices);

        }
        topBar.setTitleText(product.getProduct_name());

        // A stock of zero or less turns the add button into a disabled sold-out label and hides
        // the buy button; these settings override the enabled state set earlier in the success
        // callback.
        if (product.getStock_num() <= 0){
            btnAdd.setText("已售罄");
            btnAdd.setEnabled(false);
            btnAdd.setBackgroundResource(R.drawable.rectangle_gray_with_corner);
            btnAdd.setTextColor(getResources().getColor(R.color.app_text_color));
            btnBuy.setVisibility(View.GONE);
        }
        // Fixes the picture's width-to-height ratio at 1.33 before the image is set.
        productPicView.setAspectRatio(1.33f);
        productPicView.setImageURI(Uri.parse(product.getPic()));


        //添加商品详情图片
        if (!CollectionUtils.isEmpty(product.getDesc_pics()) && layoutProductDesc.getChildCount() == 0) {
            for (String pic : product.getDesc_pics()) {
                Log.i("product_detail", pic);
                // Each description picture gets its own full-width ImageView; the save-image
                // action later reads these children back as ImageViews.
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(params);

                layoutProductDesc.addView(imageView);

                // Glide decodes to a bitmap, fits it to the view, shows a placeholder while
                // loading and another drawable on failure, and caches both the source and the
                // transformed result on disk.
                Glide.with(this).load(Uri.parse(pic)).asBitmap().fitCenter().placeholder(R.mipmap.ic_product_holder).error(R.drawable.ic_product_detail_pic_holder).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
            }
        }
    }

    /**
     * Fills up to three price-tier rows. Callers pass a non-empty list, and any tiers after the
     * third are not shown.
     */
    private void setMorePriceLayout(List<ProductPrice> productPrices) {
        // With one tier, only row one is visible and it always uses the range form, for example
        // min 1, max 9, unit "箱" gives "1-9箱".
        if (productPrices.size() == 1) {
            morePriceThreeLayout.setVisibility(View.INVISIBLE);
            morePriceTwoLayout.setVisibility(View.INVISIBLE);
            morePriceOneLayout.setVisibility(View.VISIBLE);

            tvMorePriceUnitOne.setText(String.format("%d-%d%s", productPrices.get(0).getMin_num(), productPrices.get(0).getMax_num(), product.getUnit()));
            tvMorePriceOne.setText(String.valueOf(productPrices.get(0).getPrice() / 100.0));
        } else if (productPrices.size() == 2) {
            morePriceThreeLayout.setVisibility(View.INVISIBLE);
            morePriceTwoLayout.setVisibility(View.VISIBLE);
            morePriceOneLayout.setVisibility(View.VISIBLE);

            // Row one shows a range only when max is greater than min; otherwise it shows the
            // single quantity, for example min 5 gives "5箱". Row two is open-ended, for example
            // "≥10箱".
            if (productPrices.get(0).getMax_num() > productPrices.get(0).getMin_num()) {
                tvMorePriceUnitOne.setText(String.format("%d-%d%s", productPrices.get(0).getMin_num(), productPrices.get(0).getMax_num(), product.getUnit()));
            } else {
                tvMorePriceUnitOne.setText(String.format("%d%s", productPrices.get(0).getMin_num(), product.getUnit()));
            }
            tvMorePriceOne.setText(String.valueOf(productPrices.get(0).getPrice() / 100.0));

            tvMorePriceUnitTwo.setText(String.format("≥%d%s", productPrices.get(1).getMin_num(), product.getUnit()));
            tvMorePriceTwo.setText(String.valueOf(productPrices.get(1).getPrice() / 100.0));
        } else {

            // With three or more tiers, the middle row is a closed range and the third is
            // open-ended from its minimum, for example tiers starting at 1, 10 and 50 give rows
            // "1-9", "10-49" and "≥50".
            morePriceThreeLayout.setVisibility(View.VISIBLE);
            morePriceTwoLayout.setVisibility(View.VISIBLE);
            morePriceOneLayout.setVisibility(View.VISIBLE);

            if (productPrices.get(0).getMax_num() > productPrices.get(0).getMin_num()) {
                tvMorePriceUnitOne.setText(String.format("%d-%d%s", productPrices.get(0).getMin_num(), productPrices.get(0).getMax_num(), product.getUnit()));
            } else {
                tvMorePriceUnitOne.setText(String.format("%d%s", productPrices.get(0).getMin_num(), product.getUnit()));
            }
            tvMorePriceOne.setText(String.valueOf(productPrices.get(0).getPrice() / 100.0));

            tvMorePriceThree.setText(String.valueOf(productPrices.get(2).getPrice() / 100.0));
            tvMorePriceUnitThree.setText(String.format("≥%d%s", productPrices.get(2).getMin_num(), product.getUnit()));

            tvMorePriceUnitTwo.setText(String.format("%d-%d%s", productPrices.get(1).getMin_num(), productPrices.get(1).getMax_num(), product.getUnit()));
            tvMorePriceTwo.setText(String.valueOf(productPrices.get(1).getPrice() / 100.0));
        }
    }

    private void setupEventListeners() {


        // The activity itself handles every click below, dispatched by view id in onClick.
        layoutCustomerService.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        topBar.setOnTopBarClickListener(this);
        btnBuy.setOnClickListener(this);
        shoppingCartLayout.setOnClickListener(this);
    }

    private void setupViews() {
        // The API and broadcast manager are created here, so getProductDetailById and addProduct
        // depend on setupViews having run first.
        productApi = new ProductApi();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        topBar = (TopBar) findViewById(R.id.product_detail_top);
        tvProductTitle = (TextView) findViewById(R.id.product_detail_tv_product_title);
        tvProductName = (TextView) findViewById(R.id.product_detail_tv_product_name);
        tvProductPrice = (TextView) findViewById(R.id.product_detail_tv_price);
        tvProductSize = (TextView) findViewById(R.id.product_detail_tv_size);

        tvMorePriceUnitOne = (TextView) findViewById(R.id.product_detail_price_more_price_range_one_unit);
        tvMorePriceOne = (TextView) findViewById(R.id.product_detail_price_more_price_range_one_price);
        tvMorePriceUnitTwo = (TextView) findViewById(R.id.product_detail_price_more_price_range_two_unit);
        tvMorePriceTwo = (TextView) findViewById(R.id.product_detail_price_more_price_range_two_price);
        tvMorePriceUnitThree = (TextView) findViewById(R.id.product_detail_price_more_price_range_three_unit);
        tvMorePriceThree = (TextView) findViewById(R.id.product_detail_price_more_price_range_three_price);

        productPicView = (SimpleDraweeView) findViewById(R.id.product_detail_draweeview);
        layoutProductDesc = (LinearLayout) findViewById(R.id.product_detail_layout_desc);
        btnAdd = (Button) findViewById(R.id.product_detail_bottom_btn_add);
        btnBuy = (Button) findViewById(R.id.product_detail_bottom_btn_buy);
        tvProductCount = (TextView) findViewById(R.id.product_detail_shopping_cart_count);
        layoutCustomerService = (RelativeLayout) findViewById(R.id.product_detail_customer_service_layout);

        morePriceLayout = (LinearLayout) findViewById(R.id.product_detail_price_more_price_layout);
        morePriceOneLayout = (RelativeLayout) findViewById(R.id.product_detail_price_more_price_range_one_layout);
        morePriceTwoLayout = (RelativeLayout) findViewById(R.id.product_detail_price_more_price_range_two_layout);
        morePriceThreeLayout = (RelativeLayout) findViewById(R.id.product_detail_price_more_price_range_three_layout);
        tvPromotionTips = (TextView) findViewById(R.id.product_detail_tv_tips);
        tvFreeDeliveryFeeLimit = (TextView) findViewById(R.id.product_detail_free_delivery_fee_limit);
        tvDeliveryFee = (TextView) findViewById(R.id.product_detail_tv_delivery_fee);
        tvProductMarketPrice = (TextView) findViewById(R.id.product_detail_market_price);

        shoppingCartLayout = (RelativeLayout) findViewById(R.id.product_detail_shopping_cart_layout);

        // System bar tinting is applied only on KitKat and later; older versions keep the default
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setStatusBarTintColor(Color.parseColor("#ffaa28"));
            tintManager.setTintColor(Color.parseColor("#ffaa28"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cart badge area and the buy button both open MainActivity with item_position 2.
            case R.id.product_detail_shopping_cart_layout:
                startToMain(2);
                break;


            case R.id.product_detail_customer_service_layout:
                if (isSuccess) {

                    startCustomerService();
                }
                break;
            case R.id.product_detail_bottom_btn_add:
                if (isSuccess){

                    addProduct(product);
                }
                break;
            case R.id.product_detail_bottom_btn_buy:
                // Buy first adds the product to the cart and then jumps to the main screen at
                // position 2.
                if (isSuccess) {
                    addProduct(product);
                    startToMain(2);
                }
                break;
        }
    }

    /**
     * Works out the total for a quantity from the tiers, checking the highest tier first. With
     * tiers starting at 1, 10 and 50 and prices 500, 450 and 400, a quantity of 20 matches tier
     * two and gives 4.5 × 20 = 90. A list whose size is outside 1 to 3 returns null.
     */
    private String getPrice(int num) {
        List<ProductPrice> productPrices = product.getMore_price();
        if (productPrices.size() == 1) {
            return "¥" + NumberUtils.formatPrice((productPrices.get(0).getPrice() / 100.0) * num);
        } else if (productPrices.size() == 2) {
            if (num >= productPrices.get(1).getMin_num()) {
                return "¥" + NumberUtils.formatPrice((productPrices.get(1).getPrice() / 100.0) * num);
            } else {
                return "¥" + NumberUtils.formatPrice((productPrices.get(0).getPrice() / 100.0) * num);
            }
        } else if (productPrices.size() == 3) {
            if (num >= productPrices.get(2).getMin_num()) {
                return "¥" + NumberUtils.formatPrice((productPrices.get(2).getPrice() / 100.0) * num);
            } else if (num >= productPrices.get(1).getMin_num()) {
                return "¥" + NumberUtils.formatPrice((productPrices.get(1).getPrice() / 100.0) * num);
            } else {
                return "¥" + NumberUtils.formatPrice((productPrices.get(0).getPrice() / 100.0) * num);
            }
        }
        return null;
    }

    private void startCustomerService() {
        if (UserPrefs.isUserLogined(getApplicationContext())) {

            // The group id is parsed as an int, so a non-numeric value throws
            // NumberFormatException; the contact is built with a fixed display name.
            EServiceContact contact = new EServiceContact("示例客服", Integer.parseInt(product.getYunwang_groupid()));

            // Opens the chat screen first and then sends the product message into the same
            // conversation.
            startActivity(ImManager.getInstance().getImKit().getChattingActivityIntent(contact));
            sendTWMessage(contact);
        }else {

            // Users who are not logged in are sent to login for a result; onActivityResult calls
            // this method again when login returns RESULT_OK.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("intent_login_flag", LoginActivity.CUSTOMER_SERVICE_WITH_LOGIN);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
    }

    private void sendTWMessage(EServiceContact contact){
        // Builds an IM message from the product id and sends it to the contact's conversation,
        // reporting the outcome to SendMessageCallback.
        YWMessage ywMessage = g.d(product.getProduct_id());
        ImManager.getInstance().getImKit().getConversationService().getConversation(contact).f().a(ywMessage, 10L, new SendMessageCallback());
    }

    private void startToMain(int position) {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity reads "item_position" to choose its starting tab or page.
        intent.putExtra("item_position", position);
        startActivity(intent);
    }

    private void addProduct(Product product) {


        // Only a stock of exactly zero is refused here. The sold-out state set in
        // showProductDetail already disables the add button for any stock of zero or less.
        if (product.getStock_num() == 0) {
            Toast.makeText(this, "该商品已售罄", Toast.LENGTH_SHORT).show();
        } else {
            // The order is: store in the cart, animate the badge, tell other screens through
            // "shopping_cart_changed", then redraw the badge count.
            CartManager.getInstance(this).addProduct(product);
            startAnimation();
            localBroadcastManager.sendBroadcast(new Intent("shopping_cart_changed"));
            setBottomLayout();
        }
    }

    private void startAnimation() {
        // Scales the badge from 60% to 120% around its center over 500 ms; fill-before applies the
        // starting scale before the animation begins.
        ScaleAnimation animation = new ScaleAnimation(0.6f, 1.2f, 0.6f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setFillBefore(true);

        tvProductCount.startAnimation(animation);
    }

    @Override
    public void onLeftClick() {
        finishActivity();
    }

    private void finishActivity() {
        // For launches marked "from_push", back opens MainActivity instead of finishing, so the
        // user lands on the main screen rather than leaving the app.
        if (!StringUtils.isNullOrEmpty(flag) && flag.equals("from_push")) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEventHandle;
        // Only the first press of a held back key is handled; returning true stops the default
        // back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            finishActivity();
            isEventHandle = true;
        } else {

            isEventHandle = super.onKeyDown(keyCode, event);
        }
        return isEventHandle;
    }

    @Override
    public void onRightClick() {
        // Values are copied into finals so the sheet listeners can use them after this method
        // returns; the share link embeds the product id.
        final String productName = product.getProduct_name();
        final String productTitle = product.getProduct_title();
        final String productUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WX_APP_ID&redirect_uri=shopapp%3A%2F%2Fm.shop.example%2Findex.php%3Fa%3Dproduct%26product_id%3D" + product.getProduct_id() + "&response_type=code&scope=snsapi_base&state=WX_LOGIN#wechat_redirect";
        final String productId = product.getProduct_id();

        ActionSheetDialog builder = new ActionSheetDialog(this).builder().
                addSheetItem("发送给微信好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // thumb may still be null if the picture task has not finished when an
                        // item is tapped.
                        ShareUtil.shareToWx(ProductDetailActivity.this, SEND_TO_WX_FREIND, productUrl, productName,  productId, productTitle, thumb);
                    }
                }).addSheetItem("发送到微信朋友圈", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        ShareUtil.shareToWx(ProductDetailActivity.this, SEND_TO_WX_FREIND_CIRCLE, productUrl, productName,  productId, productTitle, thumb);
                    }
                });
        // Saving pictures is offered only after a successful load, since it reads the description
        // views and the product.
        if (isSuccess) {
            builder.addSheetItem("保存图片", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    ProductImageSaver saver = new ProductImageSaver(ProductDetailActivity.this);
                    List<Bitmap> bitmaps = new ArrayList<>();
                    // Collects the main picture, if loaded, followed by each description image in
                    // layout order, converted from its drawable.
                    if (thumb != null){

                        bitmaps.add(thumb);
                    }
                    if (layoutProductDesc.getChildCount() > 0) {
                        for (int i = 0; i < layoutProductDesc.getChildCount(); i++) {

                            Bitmap bitmap = saver.drawableToBitmap(((ImageView)layoutProductDesc.getChildAt(i)).getDrawable());
                            bitmaps.add(bitmap);
                        }
                    }

                    // Saving is skipped when nothing was collected.
                    if (!CollectionUtils.isEmpty(bitmaps)) {

                        saver.saveImages(bitmaps, product);
                    }
                }
            });
        }

        builder.setCancelable(true).setCanceledOnTouchOutside(true).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login started by startCustomerService resumes the customer-service
        // flow.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            startCustomerService();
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

    /**
     * Receives the result of the product message sent in sendTWMessage; every callback only writes
     * a log line.
     */
    class SendMessageCallback implements IWxCallback{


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
}
