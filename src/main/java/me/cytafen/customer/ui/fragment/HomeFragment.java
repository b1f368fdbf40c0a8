/*
 * Shows a home screen of banner ads, a grid of columns and a product list inside a
 * swipe-refreshable scroll view, all filled from one home-index request sent through ProductApi.
 * On view creation it checks the network: if offline it shows an error stub, and if online it
 * shows a loading stub and sends the request. A successful callback replaces advertisements,
 * columnList and productList and rebuilds the sections from them, while failures bring up the
 * error stub, whose button retries. The banner auto-advances from a background thread that posts
 * page indices to a Handler every 5 s; touching the banner pauses it, and onDestroyView ends it.
 * Taps open product details, product lists or web pages, and the top bar opens messages or
 * customer service chat, going through login first when no user is logged in.
 */
package me.cytafen.customer.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alibaba.mobileim.conversation.EServiceContact;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.api.ProductApi;
import me.cytafen.customer.bean.Advertisement;
import me.cytafen.customer.bean.Column;
import me.cytafen.customer.bean.HomeInfo;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.im.ImManager;
import me.cytafen.customer.ui.activity.LoginActivity;
import me.cytafen.customer.ui.activity.MessageActivity;
import me.cytafen.customer.ui.activity.ProductDetailActivity;
import me.cytafen.customer.ui.activity.ProductsActivity;
import me.cytafen.customer.ui.activity.WebWithMenuActivity;
import me.cytafen.customer.ui.adapter.ColumnAdapter;
import me.cytafen.customer.ui.adapter.HomeProductListAdapter;
import me.cytafen.customer.ui.widget.GridViewForScrollView;
import me.cytafen.customer.ui.widget.ListViewForScrollView;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.AppUtil;
import me.cytafen.customer.util.CollectionUtils;
import me.cytafen.customer.util.DensityUtil;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * Acts as its own listener for pull-to-refresh and top bar taps; setupEventListeners registers it.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, TopBar.OnTopBarClickListener {

    private static final int SELECT_STORE_REQUEST_CODE = 0;
    private View view;

    private ListViewForScrollView productListView;
    private GridViewForScrollView columnGridView;
    private FrameLayout layoutBanner;
    private ViewPager banner;
    private LinearLayout pointContanier;
    /**
     * One dot per ad, built only when there are two or more ads; its length is the cycle length
     * for the auto-scroll index.
     */
    private ImageView[] mPoints;
    /**
     * Pages for the current ads in ad order, so position i shows advertisements.get(i);
     * BannerAdapter serves these views by position.
     */
    private List<View> bannerViews;
    /**
     * Null until the error screen is first needed; after inflation, setVisibility on the stub
     * shows or hides the inflated view.
     */
    private ViewStub netErrorLayout;
    /**
     * Null until the loading screen is first needed; it is handled the same way as netErrorLayout.
     */
    private ViewStub loadingLayout;
    private ScrollView scrollView;
    private TopBar topBar;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout columnLayout;

    private List<Product> productList = new ArrayList<>();
    private List<Advertisement> advertisements = new ArrayList<>();

    private ViewGroup anim_layout;
    private PopupWindow pop;
    /**
     * Next page for the auto-scroll thread to post; it is shared between that thread and the
     * handler message it sends.
     */
    private AtomicInteger bannerIndex = new AtomicInteger(0);
    /**
     * Written by the banner's touch listener on the UI thread and read by the auto-scroll thread,
     * hence volatile.
     */
    private volatile boolean isContinue = true;
    /**
     * At most one per view; set to null in onDestroyView so that a new view starts a new thread.
     */
    private Thread autoScrollThread;
    private HomeProductListAdapter productListAdapter;
    private ProductApi productApi;
    private String orderSn;
    private OrderApi orderApi;

    private List<Column> columnList = new ArrayList<>();
    private ColumnAdapter columnAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view must exist before setupViews looks up children, and those fields must be set
        // before listeners are attached or data is requested.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        setupViews();
        setupEventListeners();
        getHomeData();
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void getHomeData() {
        // Offline shows the error stub and sends no request; the retry button is then the way to
        // load.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            setNetErrorLayout();
        } else {
            setLoadingLayout();
            getProductsAndAds();
        }
    }

    /**
     * Pushes the current productList back to the adapter; it does nothing before the first
     * successful load that had products.
     */
    public void notifyDataChanged() {
        if (productListAdapter != null) {
            productListAdapter.setDataChanged(productList);
        }
    }

    private void getProductsAndAds() {
        // Drops pending page switches so a queued index cannot move a pager that this load may
        // replace.
        handler.removeCallbacksAndMessages(null);
        String channel = AppUtil.getChannel(getActivity().getApplicationContext());
        productApi.getAppIndex(channel, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                // setLoadingLayout and setNetErrorLayout hide the content, so a success brings it
                // back.
                if (refreshLayout.getVisibility() == View.GONE)
                    refreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                // The callback delivers an untyped object; serialising it with Gson and parsing
                // the JSON again maps it onto HomeInfo.
                Gson gson = new Gson();
                String json = gson.toJson(data);
                HomeInfo info = gson.fromJson(json, HomeInfo.class);
                // Ads and columns are replaced even when absent; the checks below then hide their
                // sections.
                advertisements = info.getAds();
                columnList = info.getColumns();
                // An empty or null product list leaves productList, which row clicks index, the
                // adapter and its old rows untouched.
                if (!CollectionUtils.isEmpty(info.getProducts())) {
                    productList = info.getProducts();
                    setProductsAdapter();
                }
                if (!CollectionUtils.isEmpty(columnList)) {
                    columnLayout.setVisibility(View.VISIBLE);
                    setColumnsAdapter();
                } else {
                    columnLayout.setVisibility(View.GONE);
                }
                // With no ads the banner area is hidden, but its previous pager and dots are not
                // removed.
                if (advertisements != null && advertisements.size() != 0) {
                    layoutBanner.setVisibility(View.VISIBLE);
                    setBannerLayout();
                } else {
                    layoutBanner.setVisibility(View.GONE);
                }
                // Returns to the top so the refreshed content is seen from its start.
                scrollView.smoothScrollTo(0, 0);
            }

            @Override
            public void onMessage(String code, String message) {
                // Stops the refresh spinner; shown content stays. With none shown (a first load)
                // the loading stub gives way to the error stub and its retry, as in onError.
                refreshLayout.setRefreshing(false);
                if (refreshLayout.getVisibility() == View.GONE) {
                    if (loadingLayout != null)
                        loadingLayout.setVisibility(View.GONE);
                    setNetErrorLayout();
                }
            }

            @Override
            public void onError(String msg) {
                // Unlike onMessage, this replaces any shown content with the error stub, even
                // during a pull-to-refresh.
                refreshLayout.setRefreshing(false);
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                setNetErrorLayout();
            }
        });
    }

    private void setColumnsAdapter() {
        // The first load creates the adapter, and later loads hand it the new list instead of
        // building another.
        if (columnAdapter == null) {
            columnAdapter = new ColumnAdapter(getActivity(), columnList);
            columnGridView.setAdapter(columnAdapter);
        } else {
            columnAdapter.setDataChanged(columnList);
        }
    }


    /**
     * Builds one image view per ad and places them in a new ViewPager sized to the screen width,
     * in place of the previous load's pager and dots. Dots and auto-scroll are added only when
     * there is more than one ad.
     */
    private void setBannerLayout() {
        // Without this, each reload would stack another pager and dot row on the old ones.
        layoutBanner.removeAllViews();
        if (pointContanier != null) {
            pointContanier.removeAllViews();
        }
        bannerViews = new ArrayList<>();
        for (final Advertisement advertisement : advertisements) {
            // Inflated without a parent; BannerAdapter adds it to the pager when the page is
            // instantiated.
            SimpleDraweeView bannerView = (SimpleDraweeView) getActivity().getLayoutInflater().inflate(R.layout.banner_img, null);
            bannerViews.add(bannerView);
            // Each listener captures the ad from its own loop pass.
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<Product> products = advertisement.getProducts();
                    if (!CollectionUtils.isEmpty(products)) {
                        // Two or more products open a list screen with the products as JSON and
                        // the ad name as title, and one product opens its detail. With no
                        // products, the ad's URL opens in a web screen if set; otherwise the tap
                        // does nothing.
                        if (products.size() > 1) {
                            Bundle bundle = new Bundle();
                            bundle.putString("products_list", new Gson().toJson(products));
                            bundle.putString("title", advertisement.getName());
                            ProductsActivity.startActivity(getActivity(), bundle);
                        } else {
                            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                            intent.putExtra("product", advertisement.getProducts().get(0));
                            startActivity(intent);
                        }
                    } else if (!TextUtils.isEmpty(advertisement.getUrl())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", advertisement.getUrl());
                        WebWithMenuActivity.startActivity(getActivity(), bundle, true);
                    }
                }
            });
        }
        banner = new ViewPager(getActivity());
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Height is width / 2.66, cut to an int; a 1080 px wide screen gives a 406 px tall banner.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dm.widthPixels, (int) (dm.widthPixels / 2.66));
        banner.setLayoutParams(layoutParams);
        layoutBanner.addView(banner);
        BannerAdapter adapter = new BannerAdapter();
        banner.setAdapter(adapter);
        // The adapter also listens for page changes, and uses them to move the selected dot.
        banner.addOnPageChangeListener(adapter);
        // Down and move pause auto-scroll and turn off pull-to-refresh, so a sideways drag is not
        // taken as a pull; every other action turns both back on. Returning false leaves the event
        // to the pager.
        banner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isContinue = false;
                        refreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isContinue = false;
                        refreshLayout.setEnabled(false);
                        break;
                    // Falls through into default, which resumes auto-scroll as well.
                    case MotionEvent.ACTION_CANCEL:
                        refreshLayout.setEnabled(true);
                    default:
                        isContinue = true;
                        refreshLayout.setEnabled(true);
                        break;
                }
                return false;
            }
        });
        // A single ad gets no dots and no auto-scroll thread.
        if (bannerViews.size() > 1) {
            initPointImgs();
            layoutBanner.addView(pointContanier);
            // Made once per view; later loads keep the running thread, which then cycles over the
            // new mPoints.
            if (autoScrollThread == null) {
                autoScrollThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Each pass while isContinue is set posts the current index to the
                        // handler. The handler turns the pager on the thread that owns it. An
                        // interrupt from onDestroyView ends the loop.
                        while (!Thread.currentThread().isInterrupted()) {
                            if (isContinue) {
                                handler.sendEmptyMessage(bannerIndex.get());
                                advanceBannerIndex();
                            }
                        }
                    }

                });
                autoScrollThread.start();
            } else if (!autoScrollThread.isAlive()) {
                autoScrollThread.start();
            }
        }
        // Images are matched by index, which relies on bannerViews being built from advertisements
        // in the same order.
        for (int i = 0; i < bannerViews.size(); i++) {
            SimpleDraweeView bannerView = (SimpleDraweeView) bannerViews.get(i);
            // Same ratio as the pager's height, so each image fills its page.
            bannerView.setAspectRatio(2.66F);
            bannerView.setImageURI(Uri.parse(advertisements.get(i).getPic()));
        }
    }

    /**
     * Advances the index in a cycle over the dots, then waits 5 s before the next post. With 3
     * dots the index goes 0, 1, 2, then 3 exceeds 2 and 3 is subtracted, giving 0. An interrupt
     * ends the wait early and stays set, so the auto-scroll loop ends.
     */
    private void advanceBannerIndex() {
        bannerIndex.incrementAndGet();
        if (bannerIndex.get() > mPoints.length - 1) {
            bannerIndex.getAndAdd(-mPoints.length);
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Made without a Looper, so it binds to the thread that builds the fragment; msg.what carries
     * the target page index.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Changing the page fires onPageSelected, which updates the dots.
            banner.setCurrentItem(msg.what);
        }
    };

    /**
     * One 5 dp dot per ad, with an 8 dp gap after every dot but the last. The row is 20 dp high at
     * the bottom centre of the banner, and the first dot starts selected. mPoints.length equals
     * the ad count, which advanceBannerIndex and onPageSelected rely on.
     */
    private void initPointImgs() {
        pointContanier = new LinearLayout(getActivity());
        pointContanier.setOrientation(LinearLayout.HORIZONTAL);
        pointContanier.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The row is as wide as its dots, and gravity places it at the bottom centre of the
        // banner.
        FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtil.dp2px(getActivity(), 20.0F));
        pointParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        pointContanier.setLayoutParams(pointParams);
        // Sized by the ad count, matching the pager's page count.
        mPoints = new ImageView[bannerViews.size()];
        for (int i = 0; i < bannerViews.size(); i++) {
            ImageView point = new ImageView(getActivity());
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(getActivity(), 5.0F), DensityUtil.dp2px(getActivity(), 5.0F));
            imageViewParams.gravity = Gravity.CENTER_VERTICAL;
            if (i != bannerViews.size() - 1) {
                imageViewParams.setMargins(0, 0, DensityUtil.dp2px(getActivity(), 8.0F), 0);
            }
            point.setLayoutParams(imageViewParams);
            mPoints[i] = point;
            if (i == 0) {
                mPoints[i].setBackgroundResource(R.drawable.banner_shape_point_select);
            } else {
                mPoints[i].setBackgroundResource(R.drawable.banner_shape_point_normal);
            }
            pointContanier.addView(mPoints[i]);
        }
    }

    private void setProductsAdapter() {
        // Created on the first load with products; later loads pass the new list to it.
        if (productListAdapter == null) {
            productListAdapter = new HomeProductListAdapter(getActivity(), productList);
            productListView.setAdapter(productListAdapter);
        } else {
            productListAdapter.setDataChanged(productList);

        }
    }

    private void setLoadingLayout() {
        // Content and error screen are hidden so that only the loading screen shows.
        if (refreshLayout.getVisibility() == View.VISIBLE)
            refreshLayout.setVisibility(View.GONE);
        if (netErrorLayout != null)
            netErrorLayout.setVisibility(View.GONE);
        // A ViewStub can be inflated only once, so later calls toggle its visibility instead.
        if (loadingLayout == null) {
            loadingLayout = (ViewStub) view.findViewById(R.id.home_loading);
            loadingLayout.inflate();
        } else
            loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setNetErrorLayout() {
        // Content is hidden whether the stub is new or reused.
        refreshLayout.setVisibility(View.GONE);
        // The retry listener is attached only at the first inflation and lasts for the fragment's
        // view.
        if (netErrorLayout == null) {
            netErrorLayout = (ViewStub) view.findViewById(R.id.home_net_error);
            View errorStub = netErrorLayout.inflate();
            Button errorHandlerBtn = (Button) errorStub.findViewById(R.id.net_eroor_btn);
            errorHandlerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry skips the network check and goes straight to loading and a new
                    // request.
                    netErrorLayout.setVisibility(View.GONE);
                    setLoadingLayout();
                    getProductsAndAds();
                }
            });
        } else
            netErrorLayout.setVisibility(View.VISIBLE);
    }

    private void setupEventListeners() {
        topBar.setOnTopBarClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes productList, the list last handed to the product
                // adapter.
                Product product = productList.get(i);
                startToProductDetail(product);
            }
        });
        columnGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell position indexes columnList, the list last handed to the column
                // adapter.
                Column column = columnList.get(position);
                startActivityByColumn(column);
            }
        });
    }

    private void startActivityByColumn(Column column) {
        Bundle bundle = new Bundle();
        // A column with a URL opens it as a web page; otherwise its name and id open its product
        // list.
        if (!TextUtils.isEmpty(column.getUrl())) {
            bundle.putString("url", column.getUrl());
            WebWithMenuActivity.startActivity(getActivity(), bundle, true);
        } else {
            bundle.putString("title", column.getColumn_name());
            bundle.putInt("column_id", column.getColumn_id());
            ProductsActivity.startActivity(getActivity(), bundle);
        }
    }

    private void startToProductDetail(Product product) {
        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        intent.putExtra("product", product);
        startActivity(intent);
    }

    private void setupViews() {
        productApi = new ProductApi();
        orderApi = new OrderApi();
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.home_swiprefreshlayout);
        columnLayout = (RelativeLayout) view.findViewById(R.id.home_column_layout);
        refreshLayout.setColorSchemeColors(Color.parseColor("#63ac5b"), Color.parseColor("#ee2424"),
                Color.parseColor("#ff8c00"));
        productListView = (ListViewForScrollView) view.findViewById(R.id.home_products_grid);
        columnGridView = (GridViewForScrollView) view.findViewById(R.id.home_column_items);
        columnGridView.setExpanded(true);
        layoutBanner = (FrameLayout) view.findViewById(R.id.home_layout_banner);
        scrollView = (ScrollView) view.findViewById(R.id.home_scrollview);
        topBar = (TopBar) view.findViewById(R.id.home_top);
    }

    @Override
    public void onRefresh() {
        handler.removeCallbacksAndMessages(null);
        getProductsAndAds();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the login that startCustomerService started reopens the
        // chat; other results are ignored.
        if (requestCode == LoginActivity.CUSTOMER_SERVICE_WITH_LOGIN && resultCode == Activity.RESULT_OK) {
            startCustomerService();
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onLeftClick() {
        startToMessage();
    }

    private void startToMessage() {
        Intent intent;
        // A user who is not logged in goes to login with the flag value 6, started without a
        // result, so messages do not open on its own after login.
        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {
            intent = new Intent(getActivity(), MessageActivity.class);
        } else {
            intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("intent_login_flag", 6);
        }
        startActivity(intent);
    }

    @Override
    public void onRightClick() {
        startCustomerService();
    }

    /**
     * Customer service chat needs a logged-in user; others are sent to login, and the chat opens
     * when the login returns RESULT_OK.
     */
    private void startCustomerService() {
        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {
            EServiceContact contact = new EServiceContact("示例客服", 0);
            // The chat intent comes from the ImManager singleton's kit for the contact built
            // above.
            startActivity(ImManager.getInstance().getImKit().getChattingActivityIntent(contact));
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("intent_login_flag", LoginActivity.CUSTOMER_SERVICE_WITH_LOGIN);
            startActivityForResult(intent, LoginActivity.CUSTOMER_SERVICE_WITH_LOGIN);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the auto-scroll thread and drops its queued page switches; the next view's banner
        // starts a new thread.
        if (autoScrollThread != null) {
            autoScrollThread.interrupt();
            autoScrollThread = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Serves the prebuilt bannerViews instead of creating pages, and updates the dots as pages
     * change.
     */
    class BannerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only removed from the pager; it stays in bannerViews for reuse when the page comes
            // back.
            container.removeView(bannerViews.get(position));
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Marks the dot whose index equals the new page as selected and resets the others;
            // with 3 dots and page 2, dot 2 is selected and dots 0 and 1 are normal.
            for (int i = 0; i < mPoints.length; i++) {
                if (position == i) {
                    mPoints[i].setBackgroundResource(R.drawable.banner_shape_point_select);
                } else {
                    mPoints[i].setBackgroundResource(R.drawable.banner_shape_point_normal);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

    }

}
