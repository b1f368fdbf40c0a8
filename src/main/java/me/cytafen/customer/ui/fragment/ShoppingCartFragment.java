/*
 * Shows the cart kept by CartManager, refreshes its items from the server, lets the user change
 * quantities or view an item's details, and submits the cart as an order. onCreateView calls
 * loadData, which shows one of three states: a network error view, an empty-cart view, or a
 * product fetch. When the fetch succeeds, out-of-stock items are dropped from the cart and prices
 * and freight are updated, and then the list and totals are redrawn. After each change to the
 * cart, productList is read again from CartManager and a "shopping_cart_changed" local broadcast
 * is sent. Submitting needs a logged-in user; otherwise login opens first and the cart reloads
 * when login returns RESULT_OK.
 */
package me.cytafen.customer.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.api.ProductApi;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ProductPrice;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.activity.LoginActivity;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.adapter.CartListAdapter;
import me.cytafen.customer.ui.widget.ProgressWheel;
import me.cytafen.customer.util.CartManager;
import me.cytafen.customer.util.CollectionUtils;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.NumberUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;
import me.cytafen.customer.wxapi.WXPayEntryActivity;

/**
 * Listens to its own submit button and to the CartListAdapter callbacks for item taps and quantity
 * changes. The positions those callbacks pass are used as indexes into productList.
 */
public class ShoppingCartFragment extends Fragment implements View.OnClickListener, CartListAdapter.OnItemClickListener, CartListAdapter.OnItemDealListener {

    /**
     * Log tag, used for the product titles logged after a fetch and for onRefresh calls.
     */
    private static final String TAG = ShoppingCartFragment.class.getSimpleName();
    //未登录状态,去结算
    private static final int TAKE_ORDER_WITH_LOGIN = 2;

    /**
     * Request code for the login screen, checked in onActivityResult to recognise its result.
     */
    private static final int LOGIN_REQUEST_CODE = 100;
    /**
     * LoginActivity returns this result code on success (flag 2); see onActivityResult.
     */
    private static final int LOGIN_SUCCESS_RESULT = android.app.Activity.RESULT_OK;
    /**
     * Root view from onCreateView. It stays null until the view exists, which is how onRefresh
     * tells whether it can reload.
     */
    private View view;
    private RecyclerView recyclerView;
    private Button btnSubmit;
    private TextView tvTotalPrice;
    private CartListAdapter adapter;
    /**
     * Copy of the cart list as CartManager returned it, read again after each cart change and
     * sorted in setAdapter. The adapter and the detail popup both index into it by position.
     */
    private List<Product> productList = new ArrayList<>();
    private ProductApi productApi;
    private OrderApi orderApi;
    private ProgressWheel progressWheel;
    /**
     * True while a product fetch is in flight; onClick ignores the submit button until the fetch
     * finishes.
     */
    private boolean isLoading;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both stubs stay null until their first inflation, so a null value means that layout has
     * never been shown. After inflation, setVisibility on a ViewStub applies to the view it
     * inflated, so these references still show and hide the layouts.
     */
    private ViewStub layoutEmpty,netErrorLayout;
    private RelativeLayout layoutBody;
    private TextView tvProductPrice;
    private TextView tvDeliveryFee;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The views must be bound in setupViews before loadData runs, because loadData uses
        // layoutBody and progressWheel straight away.
        view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
        setupViews();
        setupEventListeners();
        //加载数据
        loadData();
        return view;
    }

    /**
     * Decides what the cart screen shows. With no network it shows the error view, with an empty
     * cart it shows the empty view, and otherwise it shows the spinner and fetches fresh data for
     * every product id in the cart.
     */
    private void loadData() {
        //无网络
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            setNetErrorLayout();
        } else {
            if (CartManager.getInstance(getActivity()).isCartEmpty()) {
                setEmptyLayout();
            } else {
                progressWheel.setVisibility(View.VISIBLE);
                getProducts(getProductIds());
            }
        }
    }

    /**
     * Joins the cart's product ids with "_"; for example, ids "12" and "34" give "12_34", in the
     * key set's iteration order. loadData calls it only after isCartEmpty returned false.
     */
    @NonNull
    private String getProductIds() {
        StringBuilder sb = new StringBuilder();
        Set<String> keySet = CartManager.getInstance(getActivity()).getProductMap().keySet();
        for (String productId : keySet) {
            sb.append(productId).append("_");
        }
        // Cuts off the last character, which is the trailing "_" left by the loop.
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    /**
     * Hides the cart body and shows the network error view. The first call inflates the stub and
     * wires up its retry button; later calls only make it visible again.
     */
    private void setNetErrorLayout() {
        if(layoutBody.getVisibility() == View.VISIBLE){
            layoutBody.setVisibility(View.GONE);
        }

        if(netErrorLayout == null){
            netErrorLayout = (ViewStub)view.findViewById(R.id.shopping_cart_net_error_layout);
            // Inflating makes the layout visible, so this branch needs no setVisibility call.
            View inflate = netErrorLayout.inflate();
            Button btn = (Button) inflate.findViewById(R.id.net_eroor_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The error view is hidden before retrying; loadData shows it again if the
                    // network is still down.
                    netErrorLayout.setVisibility(View.GONE);
                    loadData();
                }
            });
        }else{
            netErrorLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fetches current product data for the "_"-joined ids. Each of the three callbacks clears
     * isLoading and hides the spinner, so the submit button works again whatever the outcome.
     */
    private void getProducts(String productIds) {
        isLoading = true;
        productApi.getProductBaseList(productIds, new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                isLoading = false;
                if(netErrorLayout != null){
                    netErrorLayout.setVisibility(View.GONE);
                }
                if(layoutEmpty != null){
                    layoutEmpty.setVisibility(View.GONE);
                }

                // A successful fetch hides the error and empty views and shows the body, undoing
                // whatever state an earlier call left.
                if(layoutBody.getVisibility() == View.GONE){
                    layoutBody.setVisibility(View.VISIBLE);
                }
                progressWheel.setVisibility(View.GONE);
                Gson gson = new Gson();
                // The callback gives an untyped object, so it is written back out to JSON and then
                // parsed as a list of Product.
                List<Product> products = gson.fromJson(gson.toJson(result), new TypeToken<List<Product>>() {
                }.getType());
                for (Product product : products){
                    Log.i(TAG,product.getProduct_title());
                }
                //更新缓存
                updateCacheData(products);

            }

            @Override
            public void onMessage(String code, String message) {
                isLoading = false;
                // A server-side message only shows a toast; the layouts stay as they were.
                Toast.makeText(getActivity(), "系统异常", Toast.LENGTH_SHORT).show();
                progressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onError(String e) {
                isLoading = false;
                progressWheel.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "网络异常,检查网络重试", Toast.LENGTH_SHORT).show();
                // A transport failure swaps the screen to the network error view, where the retry
                // button calls loadData again.
                setNetErrorLayout();
            }
        });
    }

    //用最新商品信息更新缓存,移除无货商品
    private void updateCacheData(List<Product> products) {

        // Merges fresh server data into the cart map by product id. An item with stock_num of zero
        // or less is removed. Any other item keeps its cart fields such as the quantity, but takes
        // the server's freight, price tiers, price, size and unit. Cart items the server did not
        // return are left unchanged.
        String productId;
        HashMap<String, Product> productMap = CartManager.getInstance(getActivity()).getProductMap();
        //更新缓存中的商品
        for (Product product : products) {
            //无货
            if (product.getStock_num() <= 0) {
                productMap.remove(product.getProduct_id());
                continue;
            }
            productId = product.getProduct_id();
            //缓存中的product
            Product cacheProduct = productMap.get(productId);

            // Only these pricing and packaging fields are copied, so the count the user chose in
            // the cart is kept.
            cacheProduct.setAdd_freight(product.getAdd_freight());
            cacheProduct.setFreight_free_limit_num(product.getFreight_free_limit_num());
            cacheProduct.setFreight(product.getFreight());
            cacheProduct.setPrice(product.getPrice());
            cacheProduct.setMore_price(product.getMore_price());
            cacheProduct.setSize(product.getSize());
            cacheProduct.setUnit(product.getUnit());
            //写回缓存
            productMap.put(cacheProduct.getProduct_id(), cacheProduct);
        }

        // If removing out-of-stock items emptied the cart, the empty view is shown. Otherwise the
        // map is saved and the list and totals are rebuilt from CartManager.
        if (CartManager.getInstance(getActivity()).isCartEmpty()) {
             setEmptyLayout();
        }else{
            CartManager.getInstance(getActivity()).saveProductMap(productMap);
            productList = CartManager.getInstance(getActivity()).getProductList();
            setBottomLayout();
            //设置适配器
            setAdapter();
        }
        //发送刷新广播
        localBroadcastManager.sendBroadcast(new Intent("shopping_cart_changed"));
    }


    /**
     * Public entry point for reloading the cart from outside; it does nothing until onCreateView
     * has set view.
     */
    public void onRefresh() {
        Log.i(TAG,"onRefresh excute");
        if (view != null) loadData();
    }

    /**
     * 设置底部布局
     */
    private void setBottomLayout() {
        // Gets the goods total and the freight total from CartManager. The footer shows each one,
        // plus their sum rounded by NumberUtils.round; for example, 12.5 + 3.0 shows a total of
        // 15.5, in whatever form formatPrice gives it.
        double productPrice = CartManager.getInstance(getActivity().getApplicationContext()).getTotalPrice();
        double deliveryFee = CartManager.getInstance(getActivity().getApplicationContext()).getTotalFreight();

        tvProductPrice.setText(String.format("商品：\u00a5%s",NumberUtils.formatPrice(productPrice)));
        tvDeliveryFee.setText("运费：\u00a5" + NumberUtils.formatPrice(deliveryFee));

        double totalPrice = NumberUtils.round(productPrice + deliveryFee);
        tvTotalPrice.setText(String.valueOf(NumberUtils.formatPrice(totalPrice)));
    }

    /**
     * Shows the list body and hides the error and empty views. It sorts productList using
     * Product's own ordering, then creates the adapter on the first call or hands it the new list
     * after that.
     */
    private void setAdapter() {
        if(netErrorLayout!=null){
            netErrorLayout.setVisibility(View.GONE);
        }
        if(layoutEmpty != null){
            layoutEmpty.setVisibility(View.GONE);
        }
        if(layoutBody.getVisibility() == View.GONE){
            layoutBody.setVisibility(View.VISIBLE);
        }
        Collections.sort(productList);

        // The adapter and its listeners are set only once; setDataChanged reuses that adapter for
        // every later refresh.
        if (adapter == null) {
            adapter = new CartListAdapter(getActivity(), productList);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemDealListener(this);
        } else {
            adapter.setDataChanged(productList);
        }
    }

    /**
     * Hides the body and the error view and shows the empty-cart view, inflating its stub and
     * wiring its button on the first call only.
     */
    private void setEmptyLayout() {
        if(layoutBody.getVisibility() == View.VISIBLE){
            layoutBody.setVisibility(View.GONE);
        }
        if(netErrorLayout != null){
            netErrorLayout.setVisibility(View.GONE);
        }

        if(layoutEmpty == null){
            layoutEmpty = (ViewStub)view.findViewById(R.id.shopping_cart_empty_layout);
            View inflate = layoutEmpty.inflate();
            Button btnOrderShoppingEmpty = (Button) inflate.findViewById(R.id.shopping_cart_empty_btn);
            btnOrderShoppingEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() != null){
                        // The cast needs the host activity to be MainActivity; the button calls
                        // setSelection(0) on it.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.setSelection(0);
                    }
                }
            });
        }else{
            layoutEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void setupEventListeners() {
        btnSubmit.setOnClickListener(this);
    }

    /**
     * Creates the API clients and the broadcast manager, and finds the views used by the other
     * methods. It must run before loadData or any listener uses these fields.
     */
    private void setupViews() {
        productApi = new ProductApi();
        orderApi = new OrderApi();
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.shopping_cart_recyclerview);
        layoutBody = (RelativeLayout) view.findViewById(R.id.shopping_cart_layout_recyclerview);
        tvTotalPrice = (TextView) view.findViewById(R.id.shopping_cart_tv_price);
        btnSubmit = (Button) view.findViewById(R.id.shopping_cart_btn_submit);
        progressWheel = (ProgressWheel) view.findViewById(R.id.shopping_fragment_progress_wheel);
        //设置RecyclerView显示方式:线性显示
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tvProductPrice = (TextView) view.findViewById(R.id.shopping_cart_tv_product_price);
        tvDeliveryFee = (TextView) view.findViewById(R.id.shopping_cart_tv_delivery_fee);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shopping_cart_btn_submit:
                //生成订单
                if (!isLoading) {
                    takeOrder();
                }
                break;
        }
    }

    /**
     * With a logged-in user, it sends the cart's "id*count" string to the order API under a
     * progress dialog and opens the payment screen with the returned order. Without one, it opens
     * LoginActivity for a result instead.
     */
    private void takeOrder() {
        //登录状态
        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {

            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("正在加载......");
            progressDialog.show();
            // The user id comes from the stored user in UserPrefs, which the login check above has
            // just confirmed.
            String userId = UserPrefs.getUser(getActivity().getApplicationContext()).getUser_id();
            //获取商品id
            String productIds = getOrderProductIds();
            //创建订单
            orderApi.getFavorableOrders(getActivity(), userId, productIds, new HttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    //结束加载
                    closeDialog(progressDialog);
                    Gson gson = new Gson();
                    //转换数据类型
                    Order order = gson.fromJson(gson.toJson(result), Order.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("order", order);
                    bundle.putString("flag", "shopping_cart");
                    // The order is passed as a Serializable extra, together with the flag
                    // "shopping_cart" that marks where the payment screen was opened from.
                    WXPayEntryActivity.startActivity(getActivity(), bundle);
                }

                @Override
                public void onMessage(String code, String message) {
                    closeDialog(progressDialog);

                    if (!TextUtils.isEmpty(code)) {

                            // "product_not_empty " must match exactly, including its
                            // trailing space. A non-empty code that matches nothing shows a
                            // generic error, and an empty code shows nothing.
                            if(code.equals("product_stockout")){
                                ToastUtils.showToast(getActivity(),"水果缺货");
                            }else if (code.equals("product_exceed_quota_num")) {
                                // For a quota error, the server's message is shown only when it is
                                // not empty; otherwise nothing appears.
                                if(!TextUtils.isEmpty(message)){
                                    ToastUtils.showToast(getActivity(),message);
                                }
                            } else if (code.equals("product_not_empty ")) {
                                ToastUtils.showToast(getActivity(), "水果为空");
                            }else {
                                ToastUtils.showToast(getActivity(),"系统异常");
                            }
                    }
                }

                @Override
                public void onError(String e) {
                    closeDialog(progressDialog);
                    ToastUtils.showToast(getActivity(),"连接失败,请检查网络重试");
                }
            });
        }else{
            //跳转至登录界面
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // The extra tells LoginActivity that login was started by a checkout attempt (value
            // 2).
            intent.putExtra("intent_login_flag", TAKE_ORDER_WITH_LOGIN);
            startActivityForResult(intent,LOGIN_REQUEST_CODE);
        }
    }

    /**
     * Any other request code or result code is ignored, so a cancelled login leaves the screen as
     * it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when LoginActivity returns RESULT_OK.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == LOGIN_SUCCESS_RESULT) {
            loadData();
        }
    }

    /**
     * 关闭对话框
     */
    private void closeDialog(ProgressDialog progressDialog) {
        // Dismisses only a dialog that is still showing, so each callback can call it without
        // checking first.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * 购物车中商品的"id*数量"以"_"连接组成的字符串
     */
    private String getOrderProductIds() {

        // Reads the list fresh from CartManager instead of the field, so the counts are the stored
        // ones. For example, product 12 with count 3 and product 34 with count 1 give "12*3_34*1"
        // once the last "_" is cut off.
        List<Product> productList = CartManager.getInstance(getActivity().getApplicationContext()).getProductList();
        StringBuilder sb = new StringBuilder();
        for (Product item : productList) {
            sb.append(item.getProduct_id()).append("*").append(item.getNum()).append("_");
        }
        return sb.toString().substring(0, sb.toString().length() - 1);
    }


    /*******************************************
     * @see CartListAdapter.OnItemClickListener
     *******************************************/
    /**
     * 购物车中item点击事件
     *
     * @param itemView
     * @param position
     */
    @Override
    public void onItemClick(View itemView, int position) {
        // Tapping an item opens a full-screen detail popup for the product at that position in
        // productList.
        showPop(itemView, position);
    }

    private void showPop(View itemView, final int position) {
        View popView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.pop_product_detail, null);
        // Built full-screen and focusable. The touch interceptor below closes it on any touch and
        // returns false, so the touch still reaches the view under it.
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Shown centred over the fragment's root view.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        ImageButton closeButton = (ImageButton) popView.findViewById(R.id.pop_product_detail_btn_close);
        //产品图
        SimpleDraweeView itemImage = (SimpleDraweeView) popView.findViewById(R.id.pop_product_detail_img);
        //产品名称
        TextView tvProductName = (TextView) popView.findViewById(R.id.pop_product_detail_tv_product_name);
        //产品单价
        TextView tvProductPrice = (TextView) popView.findViewById(R.id.pop_product_detail_tv_price);
        //产品规格
        TextView tvSize = (TextView) popView.findViewById(R.id.pop_product_detail_size);
        //多价格
        TextView tvMorePriceRangeOneUnit = (TextView) popView.findViewById(R.id.pop_product_detail_price_more_price_range_one_unit);
        TextView tvMorePriceRangeOnePrice = (TextView) popView.findViewById(R.id.pop_product_detail_price_more_price_range_one_price);

        TextView tvMorePriceRangeTwoUnit = (TextView) popView.findViewById(R.id.pop_product_detail_price_more_price_range_two_unit);
        TextView tvMorePriceRangeTwoPrice = (TextView) popView.findViewById(R.id.pop_product_detail_price_more_price_range_two_price);

        TextView tvMorePriceRangeThreeUnit = (TextView) popView.findViewById(R.id.pop_product_detail_price_more_price_range_three_unit);
        TextView tvMorePriceRangeThreePrice = (TextView) popView.findViewById(R.id.pop_product_detail_price_more_price_range_three_price);

        //多价格布局
        LinearLayout layoutMorePrice = (LinearLayout) popView.findViewById(R.id.pop_product_detail_price_more_price_layout);
        //第一阶梯价格
        RelativeLayout layoutMorePriceRangeOne = (RelativeLayout) popView.findViewById(R.id.pop_product_detail_price_more_price_range_one_layout);
        //第二阶梯价格
        RelativeLayout layoutMorePriceRangeTwo = (RelativeLayout) popView.findViewById(R.id.pop_product_detail_price_more_price_range_two_layout);
        //第三阶梯价格
        RelativeLayout layoutMorePriceRangeThree = (RelativeLayout) popView.findViewById(R.id.pop_product_detail_price_more_price_range_three_layout);

        //满足免运费条件
        TextView tvFreeDeliverLimit = (TextView) popView.findViewById(R.id.pop_product_detail_free_delivery_fee_limit);
        //运费
        TextView tvDeliveryFee = (TextView) popView.findViewById(R.id.pop_product_detail_tv_delivery_fee);
        //当前项水果
        Product product = productList.get(position);
        itemImage.setImageURI(Uri.parse(product.getPic()));
        tvSize.setText(String.format("规格：%s/%s",product.getSize(),product.getUnit()));
        tvProductName.setText("商品：" + product.getProduct_name());
        //运费
        tvDeliveryFee.setText("运费：\u00a5" + product.getFreight() / 100.0);
        // The free-freight line is filled in only when a positive threshold exists; for example, 5
        // with unit "kg" gives "满5kg免运费".
        if (product.getFreight_free_limit_num() > 0) {
            tvFreeDeliverLimit.setText("满" + product.getFreight_free_limit_num() + product.getUnit() + "免运费");
        }
        //多价格产品
        List<ProductPrice> prices = product.getMore_price();
        // With no price tiers, only the single unit price is shown; otherwise the tier layout
        // replaces it.
        if (CollectionUtils.isEmpty(prices)) {//不存在多价格,只有单价

            tvProductPrice.setVisibility(View.VISIBLE);
            layoutMorePrice.setVisibility(View.GONE);
            tvProductPrice.setText(String.format("\u00a5%s/%s", product.getPrice() / 100.0, product.getUnit()));
        } else {
            tvProductPrice.setVisibility(View.GONE);
            layoutMorePrice.setVisibility(View.VISIBLE);
            //多价格阶梯
            int rangeSize = prices.size();
            // With one tier, the tier always shows as "min-max unit"; for example, min 1 and max 5
            // in "kg" give "1-5kg".
            if (rangeSize == 1) {
                layoutMorePriceRangeThree.setVisibility(View.INVISIBLE);
                layoutMorePriceRangeTwo.setVisibility(View.INVISIBLE);
                layoutMorePriceRangeOne.setVisibility(View.VISIBLE);

                tvMorePriceRangeOneUnit.setText(String.format("%d-%d%s", prices.get(0).getMin_num(), prices.get(0).getMax_num(), product.getUnit()));
                tvMorePriceRangeOnePrice.setText(String.valueOf(prices.get(0).getPrice() / 100.0));
            } else if (rangeSize == 2) {
                layoutMorePriceRangeThree.setVisibility(View.INVISIBLE);
                layoutMorePriceRangeTwo.setVisibility(View.VISIBLE);
                layoutMorePriceRangeOne.setVisibility(View.VISIBLE);
                // The first tier shows a range only when max is greater than min; otherwise it
                // shows just min, so min 3 and max 3 show "3kg".
                if (prices.get(0).getMax_num() > prices.get(0).getMin_num()) {
                    tvMorePriceRangeOneUnit.setText(String.format("%d-%d%s", prices.get(0).getMin_num(), prices.get(0).getMax_num(), product.getUnit()));
                } else {
                    tvMorePriceRangeOneUnit.setText(String.format("%d%s", prices.get(0).getMin_num(), product.getUnit()));
                }

                tvMorePriceRangeOnePrice.setText(String.valueOf(prices.get(0).getPrice() / 100.0));
                // With two tiers, the second is open-ended and shown as "≥min".
                tvMorePriceRangeTwoUnit.setText(String.format("≥%d%s", prices.get(1).getMin_num(), product.getUnit()));
                tvMorePriceRangeTwoPrice.setText(String.valueOf(prices.get(1).getPrice() / 100.0));
            } else {
                // With three or more tiers, only the first three are shown; the third is
                // open-ended and the second is always shown as a min-max range.
                layoutMorePriceRangeThree.setVisibility(View.VISIBLE);
                layoutMorePriceRangeTwo.setVisibility(View.VISIBLE);
                layoutMorePriceRangeOne.setVisibility(View.VISIBLE);

                if (prices.get(0).getMax_num() > prices.get(0).getMin_num()) {
                    tvMorePriceRangeOneUnit.setText(String.format("%d-%d%s", prices.get(0).getMin_num(), prices.get(0).getMax_num(), product.getUnit()));
                } else {
                    tvMorePriceRangeOneUnit.setText(String.format("%d%s", prices.get(0).getMin_num(), product.getUnit()));
                }

                tvMorePriceRangeOnePrice.setText(String.valueOf(prices.get(0).getPrice() / 100.0));
                tvMorePriceRangeThreePrice.setText(String.valueOf(prices.get(2).getPrice() / 100.0));

                tvMorePriceRangeThreeUnit.setText(String.format("≥%d%s", prices.get(2).getMin_num(), product.getUnit()));

                tvMorePriceRangeTwoUnit.setText(String.format("%d-%d%s", prices.get(1).getMin_num(), prices.get(1).getMax_num(), product.getUnit()));
                tvMorePriceRangeTwoPrice.setText(String.valueOf(prices.get(1).getPrice() / 100.0));
            }
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        // The dismiss listener does nothing; closing the popup has no effect on the cart.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void onAdd(int position) {
        Product product = productList.get(position);
        CartManager.getInstance(getActivity()).addProduct(product);
        productList = CartManager.getInstance(getActivity()).getProductList();
        setBottomLayout();
        setAdapter();
        localBroadcastManager.sendBroadcast(new Intent("shopping_cart_changed"));
    }

    /**************************************************
     * @see CartListAdapter.OnItemDealListener
     **************************************************
     */
    @Override
    public void onReduce(final int position) {

        //如果商品数量为1,弹框提示
        if (CartManager.getInstance(getActivity()).getProductNum(productList.get(position)) == 1) {
            new MaterialDialog.Builder(getActivity())
                    .theme(Theme.LIGHT)
                    .title("提示")
                    .content("确认把该果品移除购物车吗？")
                    .positiveText("确认")
                    .negativeText("取消")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            //移除不需要的商品
                            CartManager.getInstance(getActivity()).reduceProduct(productList.get(position));
                            //判断购物车是否空?
                            if (CartManager.getInstance(getActivity().getApplicationContext()).isCartEmpty()) {
                                setEmptyLayout();
                            } else {
                                productList = CartManager.getInstance(getActivity()).getProductList();
                                //设置底部信息
                                setBottomLayout();
                                //设置适配器
                                setAdapter();
                            }
                            localBroadcastManager.sendBroadcast(new Intent("shopping_cart_changed"));
                        }
                    }).show();
        } else {
            CartManager.getInstance(getActivity()).reduceProduct(productList.get(position));
            productList = CartManager.getInstance(getActivity()).getProductList();
            setBottomLayout();
            setAdapter();
            localBroadcastManager.sendBroadcast(new Intent("shopping_cart_changed"));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
