/*
 * Robolectric tests of the product detail: its tiered or single price, its freight texts, the add
 * and buy cart buttons, the sold-out state and the share/save action sheet. Both detail()
 * overloads build the activity and wait until the product name is filled, which marks the product
 * request as answered. The String overload wraps the id in an "extra_data" bundle. tiers() reduces
 * the three tier rows to one string, so a whole price table is checked in one assertion. The ids
 * "1" to "6" name products served by the shared test server.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.ProductDetailActivity;
import me.cytafen.customer.ui.fragment.ShoppingCartFragment;
import me.cytafen.customer.util.CartManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The product detail with its prices, cart buttons and share/save menu. */
public class ProductTest extends AppTestBase {

    private static ProductDetailActivity detail(Intent intent) {
        final ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The name field is empty until the product request answers, so later reads see loaded
        // data.
        waitFor(() -> text(activity, R.id.product_detail_tv_product_name).length() > 0);
        return activity;
    }

    private static ProductDetailActivity detail(String productId) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", productId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
        intent.putExtra("extra_data", bundle);
        return detail(intent);
    }

    private static String tier(ProductDetailActivity a, int layout, int unit, int price) {
        // Only the row's own visibility is checked, not its parents', so inside a hidden tier
        // block the rows still report their own state.
        if (a.findViewById(layout).getVisibility() != View.VISIBLE) {
            return "-";
        }
        return text(a, unit) + " " + text(a, price);
    }

    /** The three tier rows as shown, "-" for a row kept hidden. */
    private static String tiers(ProductDetailActivity a) {
        // Rows are joined with " | ", for example "1-4箱 39.9 | ≥5箱 35.9 | -" when only two tiers
        // exist.
        return tier(a, R.id.product_detail_price_more_price_range_one_layout,
                R.id.product_detail_price_more_price_range_one_unit, R.id.product_detail_price_more_price_range_one_price)
                + " | " + tier(a, R.id.product_detail_price_more_price_range_two_layout,
                R.id.product_detail_price_more_price_range_two_unit, R.id.product_detail_price_more_price_range_two_price)
                + " | " + tier(a, R.id.product_detail_price_more_price_range_three_layout,
                R.id.product_detail_price_more_price_range_three_unit, R.id.product_detail_price_more_price_range_three_price);
    }

    private static void openMenuAndClick(ProductDetailActivity a, String item) {
        ((ViewGroup) a.findViewById(R.id.product_detail_top)).getChildAt(1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        String items = allText(sheet.getWindow().getDecorView());
        // The sheet must list its four entries in this order before one is tapped, and it must
        // close afterwards.
        assertTrue(items, items.startsWith("发送给微信好友\n发送到微信朋友圈\n保存图片\n取消"));
        click(sheet.getWindow().getDecorView(), item);
        assertFalse(sheet.isShowing());
    }

    /**
     * Unlike a search that stops at the first match, this clicks every matching TextView and does
     * nothing when none matches.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void detailShowsTiersAndFreightAndAddAndBuyFillTheCart() {
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.home_products_grid);
        waitFor(() -> list.getChildCount() > 0);
        // The first grid item opens the product detail through an intent captured by nextStarted.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ProductDetailActivity a = detail(nextStarted());

        assertEquals("商品：红富士苹果", text(a, R.id.product_detail_tv_product_name));
        // When tiers exist, the single-price field is gone and the tier rows carry the prices.
        assertEquals(View.GONE, a.findViewById(R.id.product_detail_tv_price).getVisibility());
        assertEquals("1-4箱 39.9 | ≥5箱 35.9 | -", tiers(a));
        assertEquals("运费 ¥ 10.0", text(a, R.id.product_detail_tv_delivery_fee));
        assertEquals("满3箱包邮", text(a, R.id.product_detail_free_delivery_fee_limit));
        assertEquals("市场价 ¥ 49.9", text(a, R.id.product_detail_market_price));
        assertEquals(View.GONE, a.findViewById(R.id.product_detail_shopping_cart_count).getVisibility());

        // Add bumps the badge from hidden to 1; buy then adds one more and opens the cart.
        a.findViewById(R.id.product_detail_bottom_btn_add).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.product_detail_shopping_cart_count).getVisibility());
        assertEquals("1", text(a, R.id.product_detail_shopping_cart_count));
        a.findViewById(R.id.product_detail_bottom_btn_buy).performClick();
        assertEquals("2", text(a, R.id.product_detail_shopping_cart_count));
        assertEquals(2, CartManager.getInstance(a).getTotalNum());

        Intent toCart = nextStarted();
        assertEquals(MainActivity.class.getName(), toCart.getComponent().getClassName());
        // Buy opens MainActivity at item_position 2, and the following lines show that this is the
        // cart tab.
        assertEquals(2, toCart.getIntExtra("item_position", -1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toCart).setup().get();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ShoppingCartFragment);
        // The cart tab's label shows the badge count 2 before its title.
        assertEquals("2\n购物车\n", allText(main.findViewById(R.id.main_layout_shopping_cart)));
    }

    @Test
    public void tierRowsAndFreightTextsFollowTheProduct() {
        // Product 3 has no tiers: the single price shows, the tier block is gone, and the
        // free-delivery text is empty.
        ProductDetailActivity none = detail("3");
        assertEquals(View.VISIBLE, none.findViewById(R.id.product_detail_tv_price).getVisibility());
        assertEquals("¥15.9/份", text(none, R.id.product_detail_tv_price));
        assertEquals(View.GONE, none.findViewById(R.id.product_detail_price_more_price_layout).getVisibility());
        assertEquals("运费 ¥ 6.0", text(none, R.id.product_detail_tv_delivery_fee));
        assertEquals("", text(none, R.id.product_detail_free_delivery_fee_limit));

        // Missing tiers show as "-"; product 4 has one tier and product 6 has two.
        assertEquals("1-2盒 99.0 | - | -", tiers(detail("4")));
        assertEquals("1盒 45.9 | ≥2盒 39.9 | -", tiers(detail("6")));
        ProductDetailActivity three = detail("2");
        assertEquals("1-2箱 29.9 | 3-9箱 26.9 | ≥10箱 23.9", tiers(three));
        assertEquals("满5箱包邮", text(three, R.id.product_detail_free_delivery_fee_limit));
    }

    @Test
    public void soldOutProductCannotBeAddedOrBought() {
        // A sold-out product shows a disabled add button with the sold-out label, hides buy, and
        // leaves the cart empty.
        ProductDetailActivity a = detail("5");
        TextView add = (TextView) a.findViewById(R.id.product_detail_bottom_btn_add);
        assertEquals("已售罄", add.getText().toString());
        assertFalse(add.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.product_detail_bottom_btn_buy).getVisibility());
        assertTrue(CartManager.getInstance(a).isCartEmpty());
    }

    @Test
    public void menuSharesToFriendOrMomentsAndSavesPictures() {
        ProductDetailActivity a = detail("1");
        openMenuAndClick(a, "发送给微信好友");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAppStandIn.lastRequest();
        // The friend entry sends to the session scene; the moments entry below uses the timeline
        // scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("红富士苹果", req.message.title);
        assertEquals("烟台红富士 脆甜多汁", req.message.description);
        // The page URL carries the product id URL-encoded, so "=" appears as %3D.
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.contains("product_id%3D1&"));

        openMenuAndClick(a, "发送到微信朋友圈");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAppStandIn.lastRequest()).scene);

        openMenuAndClick(a, "保存图片");
        // Settling lets the save finish and post its toast before the toast is read.
        settle();
        assertEquals("图片已保存到相册", toast());
    }
}
