/*
 * Robolectric tests that drive MainActivity and the screens it opens against the test server, then
 * read what the views show and which intents were started. Most tests begin with loadedHome, which
 * builds the activity on the home tab and waits for a column title to appear, so the lists and the
 * banner are filled before anything is looked up. Clicks only record the intents they start. Each
 * test takes them with nextStarted and, when it must go further, builds the next activity from
 * that intent. Some tests point the app at other endpoints through the shop.api.url system
 * property, and each change has to come before the request that should use it.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.ProductDetailActivity;
import me.cytafen.customer.ui.activity.ProductsActivity;
import me.cytafen.customer.ui.activity.WebWithMenuActivity;
import me.cytafen.customer.ui.fragment.CommonOrderFragment;
import me.cytafen.customer.ui.fragment.HomeFragment;
import me.cytafen.customer.ui.fragment.MyFragment;
import me.cytafen.customer.ui.fragment.ShoppingCartFragment;
import me.cytafen.customer.util.CartManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home from the server, a column's list, the web page menu, the tabs. */
public class HomeTest extends AppTestBase {

    /**
     * Builds MainActivity and runs it to the resumed state. item_position picks the first tab
     * shown: these tests pass 0 for the home tab and 3 for the tab with the user's menu.
     */
    private static MainActivity home(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("item_position", tab);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The home content arrives after setup, so the helper waits for "当季鲜果", one of the server's
     * column names. Returning any earlier would leave the grid, the columns and the banner empty
     * for the caller.
     */
    private static MainActivity loadedHome() {
        final MainActivity activity = home(0);
        waitFor(() -> allText(activity.findViewById(R.id.main_content)).contains("当季鲜果"));
        return activity;
    }

    /**
     * Returns the one tab fragment that is not hidden, or null when no tab fragment is visible.
     * Fragments of other classes held by the manager are ignored.
     */
    private static Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            boolean tab = f instanceof HomeFragment || f instanceof CommonOrderFragment
                    || f instanceof ShoppingCartFragment || f instanceof MyFragment;
            if (tab && !f.isHidden()) {
                // A second visible tab fails the assertion here, because visible is no longer
                // null, so two shown tabs can never pass unnoticed.
                assertEquals(null, visible);
                visible = f;
            }
        }
        return visible;
    }

    /**
     * Text of the cart tab. The badge count comes first when it is shown, so an empty cart reads
     * "购物车\n" and a cart with two adds reads "2\n购物车\n".
     */
    private static String cartTab(MainActivity activity) {
        return allText(activity.findViewById(R.id.main_layout_shopping_cart));
    }

    /**
     * Only rows already laid out as children are searched, so a row scrolled out of view ends in
     * the AssertionError. The child index is passed as both the position and the id.
     */
    private static void clickItem(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (allText(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Product with only the id and num set. cartBadgeFollowsTheCart adds these with num 0 and the
     * badge still rises by one for each add.
     */
    private static Product product(String id, int num) {
        Product p = new Product();
        p.setProduct_id(id);
        p.setNum(num);
        return p;
    }

    @Test
    public void homeShowsServerCatalogueAndPullReloadsIt() throws Exception {
        MainActivity activity = loadedHome();
        View content = activity.findViewById(R.id.main_content);
        String shown = allText(content);
        assertTrue(shown, shown.contains("烟台红富士 脆甜多汁") && shown.contains("智利车厘子 JJ级 每单限购2盒"));
        assertTrue(shown, shown.contains("进口水果") && shown.contains("新人指南"));
        // The banner layout holds the pager as its first child. Three pages match the three ads in
        // the server's answer.
        ViewPager banner = (ViewPager) ((ViewGroup) activity.findViewById(R.id.home_layout_banner)).getChildAt(0);
        assertEquals(3, banner.getAdapter().getCount());

        // Pulling reloads the list, which then shows what the cart holds now.
        CartManager.getInstance(activity).addProduct(product("1", 0));
        // mListener is a private field of SwipeRefreshLayout, so reflection fetches it and
        // onRefresh is called as a pull gesture would call it. Setting refreshing first means that
        // a later !isRefreshing can only come from the reload finishing.
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.home_swiprefreshlayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The row is taken before the reload. The wait then needs both the end of refreshing and
        // the count badge on this row turning visible, which shows the cart's quantity, 1 after
        // the single add above.
        final View row = ((AdapterView<?>) activity.findViewById(R.id.home_products_grid)).getChildAt(0);
        waitFor(() -> !refresh.isRefreshing()
                && row.findViewById(R.id.product_list_item_tv_count).getVisibility() == View.VISIBLE);
        assertEquals("1", text(row, R.id.product_list_item_tv_count));
        // The reload's banner replaces the first one: one pager and one row of dots.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.home_layout_banner)).getChildCount());
    }

    /** A refused first load offers the retry, a reload without products keeps the rows, leaving ends auto-scroll. */
    @Test
    public void homeRetriesARefusalKeepsRowsOnAnEmptyReloadAndStopsScrollingWhenLeft() throws Exception {
        // An unknown method, as a server that refuses the call answers it.
        System.setProperty("shop.api.url", server.baseUrl() + "?method=none&x=");
        // No item_position extra is given, and shown then finding a HomeFragment confirms that the
        // home tab is the default.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = c.get();
        final HomeFragment home = (HomeFragment) shown(activity);
        // The retry button exists only once the refused first load has failed, so its presence is
        // awaited before it is checked.
        waitFor(() -> home.getView().findViewById(R.id.net_eroor_btn) != null);
        assertTrue(home.getView().findViewById(R.id.net_eroor_btn).isShown());
        // The real URL is restored before the retry click, so the retried load reaches the API and
        // the column title can appear.
        System.setProperty("shop.api.url", server.baseUrl());
        home.getView().findViewById(R.id.net_eroor_btn).performClick();
        waitFor(() -> allText(activity.findViewById(R.id.main_content)).contains("当季鲜果"));

        // A second local server on a free port (0) answers every path, including /api.php, with
        // success and empty ads, columns and products.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            byte[] body = "{\"is_success\":1,\"data\":{\"ads\":[],\"columns\":[],\"products\":[]}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        empty.start();
        System.setProperty("shop.api.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/api.php");
        home.onRefresh();
        // An empty ad list hides the banner, so the banner's absence is the sign that the empty
        // reload was applied.
        waitFor(() -> !activity.findViewById(R.id.home_layout_banner).isShown());
        empty.stop(0);
        AdapterView<?> products = (AdapterView<?>) activity.findViewById(R.id.home_products_grid);
        // Clicking row 0 still opens the product detail screen, which proves the empty reload left
        // the first load's products in the grid.
        products.performItemClick(products.getChildAt(0), 0, 0);
        assertEquals(ProductDetailActivity.class.getName(), nextStarted().getComponent().getClassName());

        // autoScrollThread is private, so reflection reads it before teardown. Once the activity
        // is paused, stopped and destroyed, the thread has to stop running.
        Field field = HomeFragment.class.getDeclaredField("autoScrollThread");
        field.setAccessible(true);
        final Thread autoScroll = (Thread) field.get(home);
        c.pause().stop().destroy();
        waitFor(() -> !autoScroll.isAlive());
    }

    @Test
    public void adOpensItsProductListOneProductOrItsPage() {
        MainActivity activity = loadedHome();
        ViewPager banner = (ViewPager) ((ViewGroup) activity.findViewById(R.id.home_layout_banner)).getChildAt(0);
        // The middle page keeps all three ads in the pager, in their order.
        banner.setCurrentItem(1, false);
        assertEquals(3, banner.getChildCount());

        // The first ad carries a product list. ProductsActivity receives its title, and the
        // products serialized as JSON under products_list, three of them here.
        banner.getChildAt(0).performClick();
        Intent list = nextStarted();
        assertEquals(ProductsActivity.class.getName(), list.getComponent().getClassName());
        Bundle extra = list.getBundleExtra("extra_data");
        assertEquals("秋季水果节", extra.getString("title"));
        Product[] products = new Gson().fromJson(extra.getString("products_list"), Product[].class);
        assertEquals(3, products.length);

        // The second ad names one product, so the detail screen opens with the Product for id 4 as
        // a serializable extra.
        banner.getChildAt(1).performClick();
        Intent detail = nextStarted();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4", ((Product) detail.getSerializableExtra("product")).getProduct_id());

        // The third ad is a page, and the web screen gets the page URL under url inside
        // extra_data.
        banner.getChildAt(2).performClick();
        Intent page = nextStarted();
        assertEquals(WebWithMenuActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBundleExtra("extra_data").getString("url").endsWith("/pages/shop-notice.html"));
    }

    @Test
    public void columnOpensItsProductListOrItsPage() {
        MainActivity activity = loadedHome();
        AdapterView<?> columns = (AdapterView<?>) activity.findViewById(R.id.home_column_items);
        // A column either links a page, as "新人指南" does, or opens its product list. For a list, the
        // column id and the title are passed so that ProductsActivity can load the column itself.
        clickItem(columns, "新人指南");
        Intent page = nextStarted();
        assertEquals(WebWithMenuActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBundleExtra("extra_data").getString("url").endsWith("/pages/guide.html"));

        clickItem(columns, "进口水果");
        Bundle extra = nextStarted().getBundleExtra("extra_data");
        assertEquals(2, extra.getInt("column_id"));
        assertEquals("进口水果", extra.getString("title"));
    }

    @Test
    public void columnListShowsTheColumnsProductsAndOpensOne() {
        MainActivity activity = loadedHome();
        clickItem((AdapterView<?>) activity.findViewById(R.id.home_column_items), "当季鲜果");
        // The activity is built from the intent the column click started, so it loads exactly that
        // column.
        final ProductsActivity list = Robolectric.buildActivity(ProductsActivity.class, nextStarted()).setup().get();
        final View listView = list.findViewById(R.id.products_grideview);
        waitFor(() -> allText(listView).contains("阳光玫瑰 香印青提"));
        // The top bar shows only the column title. A product outside the column, the banana, must
        // be missing from the grid.
        assertEquals("当季鲜果\n", allText(list.findViewById(R.id.products_top)));
        String shown = allText(listView);
        assertTrue(shown, shown.contains("烟台红富士 脆甜多汁") && shown.contains("赣南脐橙 现摘现发"));
        assertFalse(shown, shown.contains("海南香蕉"));

        clickItem((AdapterView<?>) listView, "赣南脐橙");
        // The click sends the row's product to the detail screen, and the orange is product 2.
        assertEquals("2", ((Product) nextStarted().getSerializableExtra("product")).getProduct_id());
    }

    @Test
    public void columnListFailuresShowTheRetryViewWhichReloads() {
        Bundle bundle = new Bundle();
        bundle.putInt("column_id", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class).putExtra("extra_data", bundle);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline check. A null active
        // network is treated as offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final ProductsActivity list = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
        final View retry = list.findViewById(R.id.net_eroor_btn);
        // While offline, the retry click leaves the retry view shown and no spinner running, so
        // the request stops before any network call.
        retry.performClick();
        assertTrue(retry.isShown());
        assertFalse(spinning(list.getWindow().getDecorView()));

        // Online, a body that is no JSON, then a message instead of data (a call the server does not know).
        shadowOf(cm).setActiveNetworkInfo(online);
        String base = server.baseUrl();
        // Two online failures follow. The first is a page from the same server, which is not JSON.
        // The second is an unknown method, which answers with a message. Each one must bring the
        // retry view back and stop the spinner.
        for (String url : new String[]{base.replace("api.php", "pages/guide.html"), base + "?method=c.gone&x="}) {
            System.setProperty("shop.api.url", url);
            retry.performClick();
            waitFor(retry::isShown);
            assertFalse(spinning(list.getWindow().getDecorView()));
        }
        // Only the message case shows a toast, and it runs last, so the latest toast is the
        // server's message.
        assertEquals("接口不存在", toast());
        System.setProperty("shop.api.url", base);
        retry.performClick();
        waitFor(() -> allText(list.findViewById(R.id.products_grideview)).contains("红富士"));
    }

    /**
     * Depth-first search for a shown ProgressBar. isShown also requires every ancestor to be
     * visible. A leaf that is not a ProgressBar returns false.
     */
    private static boolean spinning(View v) {
        if (v instanceof ProgressBar) return v.isShown();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (spinning(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void columnWithoutProductsShowsEmptyViewThatCloses() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "空栏目");
        // The test expects column 99 to come back with no products, which brings up the empty view
        // with its own text.
        bundle.putInt("column_id", 99);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class);
        intent.putExtra("extra_data", bundle);
        final ProductsActivity list = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
        // The empty view appears only after the load returns, so the test waits for it to exist
        // before reading its text.
        waitFor(() -> list.findViewById(R.id.data_empty_textview) != null);
        assertEquals("暂无商品", text(list, R.id.data_empty_textview));
        list.findViewById(R.id.data_empty_btn).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void webPageRefreshesSharesAndGoesBack() {
        MainActivity activity = loadedHome();
        clickItem((AdapterView<?>) activity.findViewById(R.id.home_column_items), "新人指南");
        WebWithMenuActivity web = Robolectric.buildActivity(WebWithMenuActivity.class, nextStarted()).setup().get();
        // The expected URL is built by replacing api.php in the API base with the page path, since
        // the column's page sits beside the API.
        String url = server.baseUrl().replace("api.php", "pages/guide.html");
        WebView webView = (WebView) web.findViewById(R.id.web_with_menu_webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // about:blank is loaded first, so the refresh check proves that refresh reloads the
        // column's page and not simply the last URL loaded.
        webView.loadUrl("about:blank");
        web.findViewById(R.id.web_menu_btn_refresh).performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Share opens a popup. Its two buttons send a SendMessageToWX request carrying the page
        // URL, with the session scene for a chat and the timeline scene for the circle. Close
        // dismisses the popup.
        web.findViewById(R.id.web_menu_btn_share).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.pop_share_btn_wx).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAppStandIn.lastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        pop.getContentView().findViewById(R.id.pop_share_btn_wx_circle).performClick();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAppStandIn.lastRequest()).scene);
        pop.getContentView().findViewById(R.id.pop_share_btn_close).performClick();
        assertFalse(pop.isShowing());

        // Back walks the page history first; the screen closes when none is left.
        shadowOf(webView).pushEntryToHistory(url);
        // Two history entries leave one step to go back, so the first press calls goBack once and
        // the screen stays open.
        shadowOf(webView).pushEntryToHistory("about:blank");
        web.findViewById(R.id.web_menu_btn_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.findViewById(R.id.web_menu_btn_back).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void tabsShowTheirFragmentsAndDoubleBackExits() {
        MainActivity activity = home(0);
        assertTrue(shown(activity) instanceof HomeFragment);
        activity.findViewById(R.id.main_layout_order).performClick();
        // settle runs the pending fragment transactions, so shown sees the tab that the click just
        // selected.
        settle();
        assertTrue(shown(activity) instanceof CommonOrderFragment);
        activity.findViewById(R.id.main_layout_shopping_cart).performClick();
        settle();
        assertTrue(shown(activity) instanceof ShoppingCartFragment);
        activity.findViewById(R.id.main_layout_more).performClick();
        settle();
        assertTrue(shown(activity) instanceof MyFragment);
        activity.findViewById(R.id.main_layout_home).performClick();
        settle();
        assertTrue(shown(activity) instanceof HomeFragment);

        // The same down event is sent twice in a row. The first press only shows the exit hint,
        // and the second finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("连续点击退出应用", toast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cartBadgeFollowsTheCart() {
        // CartManager is a single instance per application, shared with every activity built here.
        // A new activity reads the badge when it is created: two adds of id 1 with num 0 give 2.
        CartManager cart = CartManager.getInstance(RuntimeEnvironment.getApplication());
        MainActivity empty = home(0);
        assertEquals("购物车\n", cartTab(empty));
        cart.addProduct(product("1", 0));
        cart.addProduct(product("1", 0));
        MainActivity activity = home(0);
        assertEquals("2\n购物车\n", cartTab(activity));

        cart.addProduct(product("3", 0));
        // An activity that already exists changes its badge only on the broadcast.
        // shopping_cart_changed after adding id 3 gives 3, and shopping_cart_clear after clear
        // removes the badge.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("shopping_cart_changed"));
        settle();
        assertEquals("3\n购物车\n", cartTab(activity));
        cart.clear();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("shopping_cart_clear"));
        settle();
        assertEquals("购物车\n", cartTab(activity));
    }

    @Test
    public void unpaidOrderDotAndCouponCountFollowTheUser() {
        // This user has no unpaid order and no coupon, so the dot stays gone and the coupon count
        // stays empty.
        login("13800002801");
        final MainActivity plain = home(3);
        settle();
        assertEquals(View.GONE, plain.findViewById(R.id.main_order_badge_img).getVisibility());
        assertEquals("", text(plain, R.id.more_menu_coupon_useable_count));

        User user = login("13800002802");
        final AtomicBoolean done = new AtomicBoolean();
        // One callback serves both calls. A message or an error throws, so a refused coupon or
        // order fails the test instead of leaving it waiting.
        HttpCallback next = new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                done.set(true);
            }

            @Override
            public void onMessage(String code, String message) {
                throw new AssertionError(message);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        };
        new UserApi().exchangeCoupon(RuntimeEnvironment.getApplication(), user.getUser_id(), "FRUIT5", next);
        waitFor(done::get);
        // done is reset so the next wait covers only addOrder.
        done.set(false);
        new OrderApi().addOrder(RuntimeEnvironment.getApplication(), user.getUser_id(), "3*1", 0, "", 0, "", 0, "",
                "广东省广州市天河区体育西路1号", "13800002802", "张三", "", "", "", next);
        waitFor(done::get);

        // A new activity is built because the first one read its state before the coupon and the
        // order existed. The dot and the coupon count can arrive separately, so the wait checks
        // both.
        final MainActivity activity = home(3);
        waitFor(() -> activity.findViewById(R.id.main_order_badge_img).getVisibility() == View.VISIBLE
                && text(activity, R.id.more_menu_coupon_useable_count).length() > 0);
        assertEquals("1张可用", text(activity, R.id.more_menu_coupon_useable_count));
        assertNotNull(server.latestOrder("13800002802"));
    }
}
