/*
 * Robolectric tests for the account screens: addresses, coupons, invite friends, messages and the
 * version-update offer. Each test drives real activities and checks their views, toasts, popups,
 * dialogs and started intents. Data is seeded through the app's own API classes, with call and
 * order waiting for each success. Screens are reached through the "my" tab menu, or built directly
 * from an intent. To force a network failure, a test points the system property "shop.api.url" at
 * another path, then restores the server's base URL before tapping retry.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.Address;
import me.cytafen.customer.bean.Message;
import me.cytafen.customer.bean.ReceiverInfo;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.activity.AddressEditActivity;
import me.cytafen.customer.ui.activity.AddressListActivity;
import me.cytafen.customer.ui.activity.CouponListActivity;
import me.cytafen.customer.ui.activity.InviteFriendsActivity;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.MessageActivity;
import me.cytafen.customer.ui.activity.WebWithMenuActivity;
import me.cytafen.customer.ui.adapter.MessageListAdapter;
import me.cytafen.customer.util.SpUtils;
import me.cytafen.customer.util.UserPrefs;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Addresses, coupons, invite friends, messages, new version. */
public class AccountTest extends AppTestBase {
    /**
     * The Robolectric application, used as the context for intents, UserPrefs, SpUtils, the API
     * calls and the clipboard and download services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- addresses ----

    @Test
    public void addressListFromOrdersAddAndEditWithPicker() {
        User user = login("13800050101");
        // Each order carries a contact, phone and address, and the address list is expected to
        // show these as its rows.
        order(user, "张三", "13800050101", "北京市北京市朝阳区建国路1号");
        order(user, "李四", "13800050102", "浙江省杭州市西湖区文三路2号");
        ActivityController<AddressListActivity> list = openList(null);
        RecyclerView rv = (RecyclerView) list.get().findViewById(R.id.address_list_recyclerview);
        // The later order shows first: 李四 is row 0 and 张三 is row 1.
        assertEquals("李四", text(row(rv, 0), R.id.address_list_item_tv_name));
        assertEquals("北京市北京市朝阳区建国路1号", text(row(rv, 1), R.id.address_list_item_tv_address));

        list.get().findViewById(R.id.address_list_layout_add).performClick();
        // The add row only starts the editor, so the test builds that editor itself from the
        // started intent.
        Intent add = nextStarted();
        AddressEditActivity edit = fill(add, "王五", "13800050103", "科技园3号", "广东省", "深圳市", "南山区");
        // The picker label joins the three region names with spaces, while the list row below
        // joins them with no spaces and appends the detail address.
        assertEquals("广东省 深圳市 南山区", text(edit, R.id.address_edit_tv_address));
        edit.findViewById(R.id.address_edit_btn).performClick();
        // The editor's result is handed back to the list by hand, as if the editor had returned,
        // before the row count is checked.
        shadowOf(list.get()).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(AddressEditActivity.ADD_ADDRESS_RESULT_CODE, shadowOf(edit).getResultCode());
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("广东省深圳市南山区科技园3号", text(row(rv, 2), R.id.address_list_item_tv_address));
        // Saving also stores the receiver info in UserPrefs, with the district taken from the
        // picker.
        ReceiverInfo saved = UserPrefs.getReceiverInfo(app);
        assertEquals("南山区", saved.getDistrict().getDistrict_name());
        assertEquals("科技园3号", saved.getDetailAddress());

        row(rv, 1).findViewById(R.id.address_list_item_btn_edit).performClick();
        Intent update = nextStarted();
        edit = fill(update, "张三丰", "13800050104", "望京街4号", "北京市", "北京市", "海淀区");
        edit.findViewById(R.id.address_edit_btn).performClick();
        // An edit returns UPDATE_ADDRESS_RESULT_CODE, and the list replaces row 1 in place, so the
        // count stays at 3.
        assertEquals(AddressEditActivity.UPDATE_ADDRESS_RESULT_CODE, shadowOf(edit).getResultCode());
        shadowOf(list.get()).receiveResult(update, AddressEditActivity.UPDATE_ADDRESS_RESULT_CODE, shadowOf(edit).getResultIntent());
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("张三丰", text(row(rv, 1), R.id.address_list_item_tv_name));
        assertEquals("北京市北京市海淀区望京街4号", text(row(rv, 1), R.id.address_list_item_tv_address));
        assertEquals("13800050104", UserPrefs.getReceiverInfo(app).getPhone());
    }

    @Test
    public void addressEditorChecksAndListLimits() {
        User user = login("13800050111");
        // A user with no orders gets no adapter; openList waits for the empty text instead.
        AddressListActivity empty = openList(null).get();
        waitFor(() -> allText(empty.getWindow().getDecorView()).contains("您还没有收货地址"));

        Intent intent = new Intent(app, AddressEditActivity.class);
        AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class, intent).setup().get();
        // The first three cases each leave one field blank. "12345" fails the phone check. The
        // last case fills every field but picks no region, so the form is still incomplete.
        String[][] cases = {{"", "13800050111", "路1号", "请输入完整信息"}, {"赵六", "", "路1号", "请输入完整信息"},
                {"赵六", "13800050111", "", "请输入完整信息"}, {"赵六", "12345", "路1号", "请输入正确的手机号码"},
                {"赵六", "13800050111", "路1号", "请输入完整信息"}};
        for (String[] c : cases) {
            // All three fields are retyped each round, so no value from an earlier case carries
            // over.
            type(edit, R.id.address_edit_et_name, c[0]);
            type(edit, R.id.address_edit_et_phone, c[1]);
            type(edit, R.id.address_edit_et_detail_address, c[2]);
            edit.findViewById(R.id.address_edit_btn).performClick();
            assertEquals(c[3], toast());
            assertFalse(edit.isFinishing());
        }

        // Six orders reach the list's limit of six addresses.
        for (int i = 1; i <= 6; i++) {
            order(user, "收件人" + i, "13800050111", "北京市北京市朝阳区" + i + "号");
        }
        Intent select = new Intent(app, AddressListActivity.class);
        Bundle bundle = new Bundle();
        // The "flag" value, wrapped in a bundle under "extra_data", opens the list in the mode
        // where tapping a row returns that address.
        bundle.putString("flag", "submit_order_select_address");
        select.putExtra("extra_data", bundle);
        AddressListActivity list = openList(select).get();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.address_list_recyclerview);
        assertEquals(6, rv.getAdapter().getItemCount());
        list.findViewById(R.id.address_list_layout_add).performClick();
        assertEquals("最多可以添加6个地址哦", toast());
        // At the limit the add row only toasts and starts nothing.
        assertNull(nextStarted());
        row(rv, 0).performClick();
        // Tapping row 0 sets result code 103 and an "address" extra holding the newest order's
        // address (6号).
        assertEquals(103, shadowOf(list).getResultCode());
        Address picked = (Address) shadowOf(list).getResultIntent().getSerializableExtra("address");
        assertEquals("北京市北京市朝阳区6号", picked.getAddress());
    }

    @Test
    public void addressListRetriesAfterNetworkErrorAndEmptiesOnLastDelete() {
        User user = login("13800050121");
        order(user, "张三", "13800050121", "北京市北京市朝阳区建国路1号");
        // The property is changed before the list is built, so its first load fails.
        System.setProperty("shop.api.url", server.baseUrl().replace("api.php", "none.php"));
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class,
                new Intent(app, AddressListActivity.class)).setup().get();
        waitFor(() -> list.findViewById(R.id.net_eroor_btn) != null);
        // The base URL is restored before the tap, so the retry reaches the server.
        System.setProperty("shop.api.url", server.baseUrl());
        list.findViewById(R.id.net_eroor_btn).performClick();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.address_list_recyclerview);
        // The adapter is set only once a load succeeds.
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(1, rv.getAdapter().getItemCount());

        // The editor reports the only address deleted; a new one then stands alone.
        row(rv, 0).findViewById(R.id.address_list_item_btn_edit).performClick();
        Intent update = nextStarted();
        // The address to delete is read from the "extra_data" bundle of the editor's intent, and
        // the test reports its deletion without running the editor.
        Address only = (Address) update.getBundleExtra("extra_data").getSerializable("address");
        shadowOf(list).receiveResult(update, AddressEditActivity.DELETE_ADDRESS_RESULT_CODE, new Intent().putExtra("address", only));
        // Deleting the only row brings back the empty text. A later add must then build the list
        // again from that one result.
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(allText(list.getWindow().getDecorView()).contains("您还没有收货地址"));
        list.findViewById(R.id.address_list_layout_add).performClick();
        Address added = new Address();
        added.setAddress_id("1");
        added.setContact("李四");
        // A hand-built Address is enough for the list to show a new row.
        shadowOf(list).receiveResult(nextStarted(), AddressEditActivity.ADD_ADDRESS_RESULT_CODE, new Intent().putExtra("address", added));
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("李四", text(row(rv, 0), R.id.address_list_item_tv_name));
    }

    @Test
    public void addressEditorShowsRegionErrorAndNewProvinceDropsOldCity() {
        login("13800050131");
        // The editor loads the region list on open; against the failing path it toasts a network
        // error.
        System.setProperty("shop.api.url", server.baseUrl().replace("api.php", "none.php"));
        Robolectric.buildActivity(AddressEditActivity.class, new Intent(app, AddressEditActivity.class)).setup();
        waitFor(() -> "网络异常，连接失败".equals(toast()));
        System.setProperty("shop.api.url", server.baseUrl());

        // Built again against the real server, this editor gets the province list that fill waits
        // for.
        AddressEditActivity edit = fill(new Intent(app, AddressEditActivity.class), "王五", "13800050131", "文三路5号",
                "广东省", "深圳市", "南山区");
        // After one tap on a new province the popup is closed by hand, leaving no city or district
        // picked.
        pick(edit, "浙江省").dismiss();
        assertEquals("浙江省", text(edit, R.id.address_edit_tv_address));
        edit.findViewById(R.id.address_edit_btn).performClick();
        ReceiverInfo saved = UserPrefs.getReceiverInfo(app);
        assertEquals("浙江省", saved.getProvince().getProvince_name());
        // Picking a new province drops the earlier city and district, so both are saved as null.
        assertNull(saved.getCity());
        assertNull(saved.getDistrict());
    }

    // ---- coupons ----

    @Test
    public void couponsFromMyTabPagedAndExchangedByCode() {
        User user = login("13800050201");
        for (int i = 0; i < 24; i++) {
            // Each "BULK2" exchange adds one coupon, giving 24; a failed exchange fails the test
            // through Api.cb.
            call(api -> api.exchangeCoupon(app, user.getUser_id(), "BULK2", api.cb));
        }
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class, fromMyTab(R.id.more_menu_layout_coupon)).setup().get();
        RecyclerView rv = (RecyclerView) coupons.findViewById(R.id.coupon_list_recyclerview);
        // The first page holds 20 of the 24 coupons.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 20);
        assertEquals("2元通用券", text(row(rv, 0), R.id.coupon_list_item_tv_type));
        // The next page fails; retry loads the first page again.
        System.setProperty("shop.api.url", server.baseUrl().replace("api.php", "gone"));
        scrollToEnd(rv);
        waitFor(() -> coupons.findViewById(R.id.net_eroor_btn) != null && coupons.findViewById(R.id.net_eroor_btn).isShown());
        System.setProperty("shop.api.url", server.baseUrl());
        coupons.findViewById(R.id.net_eroor_btn).performClick();
        // After retry the list is visible again and has reloaded the first page of 20.
        waitFor(() -> rv.isShown() && rv.getAdapter().getItemCount() == 20);
        // Two stops at the bottom before the next page answers ask for it once.
        row(rv, 0);
        // A large scroll reaches the bottom; each smoothScrollBy and stopScroll pair then passes
        // through a scroll and back to idle at the end.
        rv.scrollBy(0, 100000);
        for (int i = 0; i < 2; i++) {
            rv.smoothScrollBy(0, 10);
            rv.stopScroll();
        }
        // One page request adds the last 4 rows: 20 + 4 = 24.
        waitFor(() -> rv.getAdapter().getItemCount() == 24);
        scrollToEnd(rv);
        settle();
        // With all 24 loaded, another scroll to the end adds nothing.
        assertEquals(24, rv.getAdapter().getItemCount());

        exchange(coupons, "welcome10");
        assertEquals("兑换成功", toast());
        // The exchanged coupon is added to the list: 24 + 1 = 25, and it shows at the top.
        assertEquals(25, rv.getAdapter().getItemCount());
        rv.scrollToPosition(0);
        assertEquals("新人10元券", text(row(rv, 0), R.id.coupon_list_item_tv_type));
        assertEquals("满50.0元可用", text(row(rv, 0), R.id.coupon_list_item_tv_limit_value));
    }

    @Test
    public void couponExchangeErrorsShowTheirMessages() {
        login("13800050211");
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class,
                new Intent(app, CouponListActivity.class)).setup().get();
        // A user with no coupons sees the "暂无" empty text.
        waitFor(() -> allText(coupons.getWindow().getDecorView()).contains("暂无"));
        coupons.findViewById(R.id.coupon_list_tv_exchange).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        // Submitting an empty code toasts and keeps the popup open.
        pop.getContentView().findViewById(R.id.pop_exchange_coupon_btn_submit).performClick();
        assertEquals("请输入兑换码", toast());
        assertTrue(pop.isShowing());
        // Cancel closes the popup without a request.
        pop.getContentView().findViewById(R.id.pop_exchange_coupon_cancel).performClick();
        assertFalse(pop.isShowing());

        // "FRUIT5" appears twice: the first exchange succeeds and the second gets the
        // already-exchanged message. The list then holds only that one coupon.
        String[][] cases = {{"NOPE", "优惠码不存在"}, {"SOON", "优惠码暂未生效"}, {"OLD", "优惠码已过期"},
                {"GONE", "优惠码已兑换完"}, {"FRUIT5", "兑换成功"}, {"FRUIT5", "该兑换码已兑换过"},
                {"WXONLY", "该优惠券仅限微信公众账号使用"}};
        for (String[] c : cases) {
            exchange(coupons, c[0]);
            // The code is passed as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], toast());
        }
        RecyclerView rv = (RecyclerView) coupons.findViewById(R.id.coupon_list_recyclerview);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("水果节5元券", text(row(rv, 0), R.id.coupon_list_item_tv_type));
    }

    // ---- invite friends ----

    @Test
    public void inviteFriendsShowsServerTextAndShares() {
        login("13800050301");
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class,
                fromMyTab(R.id.more_menu_layout_invite)).setup().get();
        View root = invite.getWindow().getDecorView();
        // The layout call measures the screen first, so the text can be read before the next
        // frame.
        waitFor(() -> allText(layout(root)).contains("注册时输入"));
        // The invite code is expected to be the login mobile written in base 36.
        String code = Long.toString(13800050301L, 36);
        assertEquals("6小时极致新鲜水果，就来“甜蜜铺”！注册时输入邀请码" + code + ",立得红包奖励",
                text(invite, R.id.invite_mode_tv_content));
        assertTrue(text(invite, R.id.invite_rule_tv_invitee_content).endsWith("获取5元红包"));
        assertTrue(text(invite, R.id.invite_rule_tv_inviter_content).endsWith("获得10元红包"));

        invite.findViewById(R.id.invite_mode_img_weixin).performClick();
        // The last request passed to WXAppStandIn is read back to check the share's scene, title
        // and link.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAppStandIn.lastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("邀请好友，一起吃鲜果", req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("invite_code=" + code));
        // The circle button sends the same share to the timeline scene.
        invite.findViewById(R.id.invite_mode_img_weixin_cirlce).performClick();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAppStandIn.lastRequest()).scene);
        invite.findViewById(R.id.invite_mode_btn_copy).performClick();
        assertEquals("已复制到剪贴板", toast());
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        // Copy puts the exact invite text on the system clipboard.
        assertEquals(text(invite, R.id.invite_mode_tv_content), clip.getText().toString());
    }

    @Test
    public void inviteServerMessageShowsRetryEachTime() {
        User stranger = new User();
        stranger.setMobile("13800050311");
        // The saved user has a mobile but no user id, and the invite load answers "用户不存在".
        UserPrefs.saveUser(app, stranger);
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class,
                new Intent(app, InviteFriendsActivity.class)).setup().get();
        View root = invite.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            waitFor(() -> "用户不存在".equals(toast()));
            assertTrue(allText(root).contains("重新加载"));
            // The toast is cleared after each round, so the next wait sees a new toast from the
            // retry and not the old one.
            ShadowToast.reset();
            invite.findViewById(R.id.net_eroor_btn).performClick();
        }
        waitFor(() -> "用户不存在".equals(toast()));
        // After a real login the same retry button loads the invite text and the retry view goes
        // away.
        login("13800050311");
        invite.findViewById(R.id.net_eroor_btn).performClick();
        waitFor(() -> allText(layout(root)).contains("注册时输入"));
        assertFalse(allText(root).contains("重新加载"));
    }

    // ---- messages ----

    @Test
    public void messagesPagedAndOneOpensItsPage() {
        login("13800050401");
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class,
                fromMyTab(R.id.more_menu_layout_message)).setup().get();
        RecyclerView rv = (RecyclerView) messages.findViewById(R.id.fragment_notice_recyclerview);
        // There are 23 messages, 20 on the first page, with the newest (第23期) first.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 20);
        assertEquals("会员优惠（第23期）", text(row(rv, 0), R.id.notice_list_item_tv_title));
        scrollToEnd(rv);
        // The next page adds the last 3: 20 + 3 = 23.
        waitFor(() -> rv.getAdapter().getItemCount() == 23);

        rv.scrollToPosition(0);
        row(rv, 0).performClick();
        Intent page = nextStarted();
        // The row starts a web screen with the notice page's URL under "extra_data".
        String url = page.getBundleExtra("extra_data").getString("url");
        assertEquals(server.baseUrl().replace("api.php", "pages/notice-23.html"), url);
        WebWithMenuActivity web = Robolectric.buildActivity(WebWithMenuActivity.class, page).setup().get();
        // The web screen loads exactly that URL.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_with_menu_webview)).getLastLoadedUrl());
        // A download from a secure link goes to an outside app.
        shadowOf((WebView) web.findViewById(R.id.web_with_menu_webview)).getDownloadListener()
                .onDownloadStart("https://dl.shop.example/a.apk", "", "", "application/octet-stream", 1);
        assertEquals("https://dl.shop.example/a.apk", nextStarted().getDataString());
    }

    /** A reused message row clears the fields the new message leaves empty. */
    @Test
    public void reusedMessageRowClearsEmptyFields() {
        Gson gson = new Gson();
        // The second message comes from empty JSON, so all its fields are null.
        RecyclerView.Adapter adapter = new MessageListAdapter(app, Arrays.asList(
                gson.fromJson("{title:'会员优惠',create_time:'2024-05-01',content:'满百减十'}", Message.class),
                gson.fromJson("{}", Message.class)));
        // One holder is bound twice to mimic a reused row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(holder, 0);
        // allText ends each shown text with a newline. After binding the empty message it returns
        // "", so no text from the first message may remain.
        assertEquals("会员优惠\n2024-05-01\n满百减十\n", allText(holder.itemView));
        adapter.bindViewHolder(holder, 1);
        assertEquals("", allText(holder.itemView));
    }

    // ---- new version, offered at start and by the 检查更新 row ----

    @Test
    public void newVersionOfferedAtStartAndByRowDownloadedAndInstalled() {
        MainActivity main = myTab();
        // The offer appears without a tap, as soon as the "my" tab opens.
        MaterialDialog atStart = offer(null);
        atStart.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("新版本开始下载", toast());

        DownloadManager dm = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // The download id is read from SpUtils under "reference", with 0 if none was saved.
        long id = (Long) SpUtils.get(app, "reference", 0L);
        // The request's URI is the APK path next to the server's base URL.
        assertEquals(server.baseUrl().replace("api.php", "download/shop-1.1.apk"),
                shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

        // A completion broadcast for another id (id + 1) is ignored.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        settle();
        assertNull(nextStarted());
        // The download failed: nothing to install. Then it succeeded.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
        // Once the status is successful, the same broadcast starts an ACTION_VIEW intent with the
        // APK MIME type.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextStarted();
        assertNotNull(install.getData());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The row makes the same offer; 稍后升级 closes it.
        main.findViewById(R.id.more_menu_layout_update).performClick();
        // The earlier dialog is passed so that only a new offer from the row counts.
        MaterialDialog byRow = offer(atStart);
        byRow.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(byRow.isShowing());
    }

    @Test
    public void sameVersionSaysLatestAndIsNotOfferedAtStart() {
        // With the installed versionCode set to 2, the check answers "已是最新版本".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        MainActivity main = myTab();
        main.findViewById(R.id.more_menu_layout_update).performClick();
        waitFor(() -> "已是最新版本".equals(toast()));
        // Neither the start nor the row showed an update dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof MaterialDialog);
        }

        // The screen is left before the answer comes: the answer is dropped.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.main_layout_more).performClick();
        settle();
        left.get().findViewById(R.id.more_menu_layout_update).performClick();
        // The screen is destroyed after the check starts. settle then lets the answer arrive, and
        // the test passes if handling it throws nothing.
        left.pause().stop().destroy();
        settle();
    }

    // ---- helpers ----

    /** Waits for an update offer other than the one given and checks its version and log. */
    private static MaterialDialog offer(Dialog other) {
        // The identity check keeps the dialog given as "other" from counting while it is still the
        // latest.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != other);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog text must contain the prompt, version 1.1 and the first log line, joined by
        // newlines.
        assertTrue(allText(dialog.getWindow().getDecorView()).contains("发现新版本,是否更新\n版本：1.1\n1. 优化下单流程"));
        return dialog;
    }

    private MainActivity myTab() {
        // The start may open screens of its own; these are drained below so later nextStarted
        // calls see only what a test triggers.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_layout_more).performClick();
        settle();
        // nextStarted returns null once no started intent is left.
        while (nextStarted() != null) {
            // drops what the start opened
        }
        return main;
    }

    /** Taps the "my" tab's menu row and returns the screen it starts. */
    private Intent fromMyTab(int rowId) {
        // A fresh main screen is built for every call.
        myTab().findViewById(rowId).performClick();
        return nextStarted();
    }

    private ActivityController<AddressListActivity> openList(Intent intent) {
        // A null intent means the list is opened from the "my" tab's address row.
        ActivityController<AddressListActivity> c = Robolectric.buildActivity(AddressListActivity.class,
                intent != null ? intent : fromMyTab(R.id.more_menu_layout_address)).setup();
        RecyclerView rv = (RecyclerView) c.get().findViewById(R.id.address_list_recyclerview);
        // A load ends either with an adapter or with the "您还没有" empty text.
        waitFor(() -> rv.getAdapter() != null || allText(c.get().getWindow().getDecorView()).contains("您还没有"));
        return c;
    }

    /** Fills the editor opened with this intent and picks the region in its popup. */
    private AddressEditActivity fill(Intent intent, String name, String phone, String detail, String... region) {
        AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class, intent).setup().get();
        // Waits until the editor's load has stored the province list in UserPrefs before the
        // picker is used.
        waitFor(() -> !UserPrefs.getProvinceList(app).isEmpty());
        type(edit, R.id.address_edit_et_name, name);
        type(edit, R.id.address_edit_et_phone, phone);
        type(edit, R.id.address_edit_et_detail_address, detail);
        // The popup must close by itself after the last region tap, such as a district.
        assertFalse(pick(edit, region).isShowing());
        return edit;
    }

    /** Opens the editor's region popup and taps these names in turn. */
    private PopupWindow pick(AddressEditActivity edit, String... region) {
        // The popup is read as the latest one the app showed, so it must have just been opened.
        edit.findViewById(R.id.address_edit_tv_address).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        RecyclerView rv = (RecyclerView) pop.getContentView().findViewById(R.id.pop_address_picker_recylerview);
        for (String name : region) {
            View hit = null;
            // Every row is checked and the last match wins. A name with no row leaves hit null,
            // and the tap below throws a NullPointerException.
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                if (text(row(rv, i), R.id.city_list_item_tv).equals(name)) {
                    hit = row(rv, i);
                }
            }
            hit.performClick();
        }
        return pop;
    }

    private void exchange(CouponListActivity coupons, String code) {
        // The toast is cleared first, so the wait below sees only this exchange's toast.
        ShadowToast.reset();
        coupons.findViewById(R.id.coupon_list_tv_exchange).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        ((EditText) pop.getContentView().findViewById(R.id.pop_exchange_coupon_et)).setText(code);
        pop.getContentView().findViewById(R.id.pop_exchange_coupon_btn_submit).performClick();
        // The popup closes on submit once a code is entered, whatever the server answers.
        assertFalse(pop.isShowing());
        waitFor(() -> toast() != null);
        settle();
    }

    /**
     * Sets an EditText's text directly, which is enough for the screen's later reads of it.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** The row at this position, laid out for the whole list. */
    private static View row(RecyclerView rv, int position) {
        // The first layout gives the list a size before it scrolls. The second binds the row at
        // the target position so its holder can be found.
        layout(rv).scrollToPosition(position);
        return layout(rv).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the view out at a phone's size now, as the next frame would. */
    private static <V extends View> V layout(V view) {
        // Both sides are measured EXACTLY, at 480 by 800.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** Scrolls the list to its last row the way a fling ends: scrolling, then idle. */
    private static void scrollToEnd(RecyclerView rv) {
        // Laying out through row(rv, 0) first gives the list a size to scroll in.
        row(rv, 0);
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        // The loop waits at most 50 steps of 100 ms, 5 seconds of looper time, for the scroll to
        // go idle.
        for (int i = 0; i < 50 && rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void order(User user, String contact, String phone, String address) {
        // Only the address, phone and contact differ between orders, and each call must succeed.
        call(api -> new OrderApi().addOrder(app, user.getUser_id(), "2*1", 0, "", 0, "", 0, "", address,
                phone, contact, "", "", "", api.cb));
    }

    /** Runs one app API call and waits for its success. */
    private static void call(Consumer<Api> body) {
        // Each call gets its own Api, so one call's done flag never ends another call's wait.
        Api api = new Api();
        body.accept(api);
        waitFor(() -> api.done);
    }

    /**
     * Extends UserApi so coupon exchange can be called on it directly, and carries the callback
     * that reports success.
     */
    private static class Api extends UserApi {
        boolean done;
        /**
         * Any server message or error becomes an AssertionError, so seeding stops at the first
         * failed call.
         */
        final HttpCallback cb = new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                done = true;
            }

            @Override
            public void onMessage(String code, String message) {
                throw new AssertionError(code + " " + message);
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        };
    }
}
