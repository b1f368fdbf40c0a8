// Local stand-in for the shop's server: its state (users, codes, catalogue, coupons, addresses,
// orders) and the rules every answer is computed by. ShopServer is its HTTP front.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class Store {
    static final int PAGE = 20;

    /** A broken rule: answered with is_success 0 and this error_code. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Status → the label the app shows (status_value). */
    static final Map<String, String> STATUS = new LinkedHashMap<String, String>();

    /**
     * The params of each signed call, in the order the app concatenates them (api/*.java);
     * null = all params sorted ascending (c.order.add, built by SignUtils.sign).
     */
    static final Map<String, String[]> SIGNED = new HashMap<String, String[]>();

    static {
        STATUS.put("not_paying", "待付款");
        STATUS.put("paid", "待发货");
        STATUS.put("delivery", "待收货");
        STATUS.put("finished", "已完成");
        STATUS.put("canceled", "已取消");
        STATUS.put("after_sale", "售后中");

        SIGNED.put("c.user.mobile.update", new String[]{"auth_code", "mobile", "original_mobile", "user_id"});
        SIGNED.put("c.user.detail.get", new String[]{"user_id"});
        SIGNED.put("c.coupon.search", new String[]{"start", "user_id"});
        SIGNED.put("c.coupon.exchange", new String[]{"coupon_code", "user_id"});
        SIGNED.put("c.message.list.get", new String[]{"start", "user_id"});
        SIGNED.put("c.user.address.list", new String[]{"user_id"});
        SIGNED.put("c.order.favorable.get", new String[]{"products", "user_id"});
        SIGNED.put("c.order.add", null);
        SIGNED.put("c.order.pay", new String[]{"order_sn", "pay_mode", "pay_source", "user_id"});
        SIGNED.put("c.order.search", new String[]{"start", "type", "user_id"});
        SIGNED.put("c.order.detail.get", new String[]{"order_sn", "user_id"});
        SIGNED.put("c.order.cancel", new String[]{"order_sn", "user_id", "why_cancel"});
        SIGNED.put("c.order.complete", new String[]{"order_sn", "user_id"});
        SIGNED.put("c.order.comment.add", new String[]{"comment_content", "order_sn", "star", "user_id"});
        SIGNED.put("c.order.after_sale", new String[]{"is_refund", "order_sn", "refund_money", "user_id"});
    }

    static class User {
        String id, mobile, secret;
        long lastOrderTime;
        final List<Coupon> coupons = new ArrayList<Coupon>();
        final List<Address> addresses = new ArrayList<Address>();
        final Map<String, Integer> exchanged = new HashMap<String, Integer>();
    }

    static class Code {
        String code;
        long expires;
    }

    static class Coupon {
        String sn, start, expiry;
        JsonObject kind;
        boolean used;
    }

    static class Address {
        String id, contact, phone, address, sendContact;
    }

    static class Order {
        String sn, status, createTime, paidTime, couponSn, prepayId, remark, whyCancel;
        User user;
        JsonArray products = new JsonArray();
        long goods, freight, couponMoney, money, createdAt;
        Address address;
        JsonObject express, comment, afterSale;
    }

    private final String root;
    private final JsonObject catalogue;
    private final Map<String, JsonObject> products = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> codes = new HashMap<String, JsonObject>();
    private final Map<String, Integer> issued = new HashMap<String, Integer>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Code> authCodes = new HashMap<String, Code>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, Order> prepays = new HashMap<String, Order>();
    final List<JsonObject> feedback = new ArrayList<JsonObject>();
    private final Random random = new Random();
    long authCodeLifetime = 5 * 60 * 1000L;
    private int seq;

    /** root: "http://127.0.0.1:port", which relative URLs in the catalogue are resolved against. */
    Store(String root) {
        this.root = root;
        Reader in = new InputStreamReader(ShopServer.class.getResourceAsStream("/catalogue.json"), StandardCharsets.UTF_8);
        catalogue = new JsonParser().parse(in).getAsJsonObject();
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            products.put(str(e.getAsJsonObject(), "product_id"), e.getAsJsonObject());
        }
        for (JsonElement e : catalogue.getAsJsonArray("coupon_codes")) {
            codes.put(str(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        }
    }

    // ---- dispatch ----

    synchronized JsonElement call(String method, Map<String, String> p) {
        User u = SIGNED.containsKey(method) ? signedUser(method, p) : null;
        switch (method) {
            case "c.user.auth_code": return authCode(p.get("mobile"));
            case "c.user.login": return login(p.get("mobile"), p.get("auth_code"));
            case "c.user.mobile.update": return updateMobile(u, p);
            case "c.user.detail.get": return userDetail(u);
            case "c.user.invite.get": return invite(p.get("mobile"));
            case "c.feedback.add": return addFeedback(p);
            case "c.app.new_version.get": return newVersion(p.get("client_type"));
            case "c.coupon.search": return page(couponsJson(u.coupons), p.get("start"));
            case "c.coupon.exchange": return exchange(u, p.get("coupon_code"));
            case "c.message.list.get": return page(notices(), p.get("start"));
            case "c.user.address.list": return addresses(u);
            case "c.region.list.get": return catalogue.get("regions").deepCopy();
            case "c.app.index": return index();
            case "c.product.detail.get": return productJson(product(p.get("product_id")));
            case "c.product.base.list.get": return productList(Arrays.asList(nz(p.get("product_ids")).split("_")));
            case "c.product.list.get": return columnProducts(p.get("column_id"));
            case "c.order.favorable.get": return favorable(u, p.get("products"));
            case "c.order.add": return addOrder(u, p);
            case "c.order.pay": return pay(own(u, p.get("order_sn")));
            case "pay.notify": return payNotify(p.get("prepay_id"));
            case "c.order.search": return page(ordersJson(u), p.get("start"));
            case "c.order.detail.get": return orderJson(own(u, p.get("order_sn")));
            case "c.order.cancel": return cancel(own(u, p.get("order_sn")), p.get("why_cancel"));
            case "c.order.complete": return complete(own(u, p.get("order_sn")));
            case "c.order.comment.add": return comment(own(u, p.get("order_sn")), p.get("star"), p.get("comment_content"));
            case "c.order.after_sale": return afterSale(own(u, p.get("order_sn")), p.get("is_refund"), p.get("refund_money"));
            default: throw new Fail("method_not_exist", "接口不存在");
        }
    }

    /** key must be a user, secret that user's password_encrypt, sign the app's md5 over the call's params. */
    private User signedUser(String method, Map<String, String> p) {
        User u = users.get(nz(p.get("key")));
        if (u == null) throw new Fail("user_not_exist", "用户不存在");
        if (!u.secret.equals(p.get("secret"))) throw new Fail("secret_error", "密钥错误");
        if (!u.id.equals(p.get("user_id"))) throw new Fail("user_id_error", "用户不符");
        List<String> keys;
        if (SIGNED.get(method) != null) {
            keys = Arrays.asList(SIGNED.get(method));
        } else {
            keys = new ArrayList<String>(p.keySet());
            keys.removeAll(Arrays.asList("method", "key", "secret", "sign"));
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder(u.id).append(u.secret);
        for (String k : keys) {
            sb.append(k).append(nz(p.get(k)));
        }
        if (!md5(sb.toString()).equals(p.get("sign"))) throw new Fail("sign_error", "签名错误");
        return u;
    }

    // ---- users ----

    private JsonElement authCode(String mobile) {
        if (mobile == null || !mobile.matches("\\d{11}")) throw new Fail("mobile_error", "手机号格式错误");
        Code c = new Code();
        c.code = String.format("%04d", random.nextInt(10000));
        c.expires = System.currentTimeMillis() + authCodeLifetime;
        authCodes.put(mobile, c);
        // The code only goes to standard output, and no SMS is sent, unlike the real server.
        System.out.println("SMS to " + mobile + ": " + c.code);
        return new JsonObject();
    }

    /** Consumes the mobile's code or fails with auth_code_error / auth_code_expired. */
    private void checkCode(String mobile, String code) {
        Code c = authCodes.get(nz(mobile));
        if (c == null || !c.code.equals(code)) throw new Fail("auth_code_error", "验证码错误");
        if (System.currentTimeMillis() > c.expires) throw new Fail("auth_code_expired", "验证码已过期");
        authCodes.remove(mobile);
    }

    String lastAuthCode(String mobile) {
        Code c = authCodes.get(mobile);
        return c == null ? null : c.code;
    }

    private JsonElement login(String mobile, String code) {
        checkCode(mobile, code);
        return userJson(userByMobile(mobile, true), true);
    }

    User userByMobile(String mobile, boolean create) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) return u;
        }
        if (!create) return null;
        User u = new User();
        u.id = String.valueOf(10001 + users.size());
        u.mobile = mobile;
        u.secret = hex(32);
        users.put(u.id, u);
        return u;
    }

    JsonObject userJson(User u, boolean withSecret) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("mobile", u.mobile);
        if (withSecret) o.addProperty("password_encrypt", u.secret);
        return o;
    }

    private JsonElement updateMobile(User u, Map<String, String> p) {
        String mobile = p.get("mobile");
        if (!u.mobile.equals(p.get("original_mobile"))) throw new Fail("original_mobile_error", "原手机号错误");
        if (userByMobile(mobile, false) != null) throw new Fail("mobile_exist", "手机号已注册");
        checkCode(mobile, p.get("auth_code"));
        u.mobile = mobile;
        JsonObject o = new JsonObject();
        o.addProperty("mobile", mobile);
        return o;
    }

    private JsonElement userDetail(User u) {
        int notPaying = 0;
        for (Order o : orders.values()) {
            if (o.user == u && o.status.equals("not_paying")) notPaying++;
        }
        int usable = 0;
        for (Coupon c : u.coupons) {
            if (status(c).equals("usable") && forApp(c)) usable++;
        }
        JsonObject o = userJson(u, false);
        o.addProperty("last_add_order_time", u.lastOrderTime);
        o.addProperty("not_paying_order_num", notPaying);
        o.addProperty("usable_coupon_num", usable);
        return o;
    }

    private JsonElement invite(String mobile) {
        if (userByMobile(nz(mobile), false) == null) throw new Fail("user_not_exist", "用户不存在");
        JsonObject o = catalogue.getAsJsonObject("invite").deepCopy();
        o.addProperty("invite_pic", abs(str(o, "invite_pic")));
        return o;
    }

    private JsonElement addFeedback(Map<String, String> p) {
        if (nz(p.get("content")).trim().isEmpty()) throw new Fail("content_empty", "内容不能为空");
        JsonObject f = new JsonObject();
        f.addProperty("user_id", nz(p.get("user_id")));
        f.addProperty("contact", nz(p.get("contact")));
        f.addProperty("content", p.get("content"));
        f.addProperty("create_time", now());
        feedback.add(f);
        return new JsonObject();
    }

    private JsonElement newVersion(String clientType) {
        if (!"android".equals(clientType)) throw new Fail("client_type_error", "客户端类型错误");
        JsonObject o = catalogue.getAsJsonObject("new_version").deepCopy();
        o.addProperty("app_download_url", abs(str(o, "app_download_url")));
        return o;
    }

    private JsonElement addresses(User u) {
        JsonArray a = new JsonArray();
        for (Address d : u.addresses) {
            JsonObject o = new JsonObject();
            o.addProperty("address_id", d.id);
            o.addProperty("contact", d.contact);
            o.addProperty("phone", d.phone);
            o.addProperty("address", d.address);
            o.addProperty("send_contact", d.sendContact);
            a.add(o);
        }
        return a;
    }

    /** Records an order's address at the top of the book, reusing an entry with the same contact, phone and text. */
    private Address remember(User u, String contact, String phone, String text, String sendContact) {
        Address d = null;
        for (Address e : u.addresses) {
            if (e.contact.equals(contact) && e.phone.equals(phone) && e.address.equals(text)) d = e;
        }
        if (d == null) {
            d = new Address();
            d.id = String.valueOf(++seq);
            d.contact = contact;
            d.phone = phone;
            d.address = text;
        }
        d.sendContact = sendContact;
        u.addresses.remove(d);
        u.addresses.add(0, d);
        return d;
    }

    // ---- coupons ----

    private JsonElement exchange(User u, String code) {
        JsonObject k = codes.get(nz(code).trim().toUpperCase());
        if (k == null) throw new Fail("coupon_code_error", "优惠码不存在");
        if (day(0).compareTo(day(num(k, "start_in_days"))) < 0) throw new Fail("coupon_code_not_start", "优惠码暂未生效");
        if (day(0).compareTo(day(num(k, "end_in_days"))) > 0) throw new Fail("coupon_code_expired", "优惠码已过期");
        String name = str(k, "code");
        int given = issued.containsKey(name) ? issued.get(name) : 0;
        if (given >= num(k, "total")) throw new Fail("exchange_finished", "优惠码已兑换完");
        int mine = u.exchanged.containsKey(name) ? u.exchanged.get(name) : 0;
        if (mine >= num(k, "per_user")) throw new Fail("exceed_single_exchange_num", "该兑换码已兑换过");
        issued.put(name, given + 1);
        u.exchanged.put(name, mine + 1);
        Coupon c = new Coupon();
        c.sn = "C" + (++seq);
        c.kind = k;
        c.start = day(0);
        c.expiry = day(num(k, "valid_days") - 1);
        u.coupons.add(0, c);
        return couponJson(c);
    }

    private String status(Coupon c) {
        if (c.used) return "used";
        if (day(0).compareTo(c.expiry) > 0) return "expired";
        return "usable";
    }

    private boolean forApp(Coupon c) {
        JsonArray range = c.kind.getAsJsonArray("usable_range");
        return range.toString().contains("\"all\"") || range.toString().contains("\"app\"");
    }

    /** Usable on an order of these goods (cents): active, for the app, its yuan limit reached. */
    private boolean fits(Coupon c, long goods) {
        return status(c).equals("usable") && forApp(c) && c.kind.get("order_limit_money").getAsDouble() * 100 <= goods;
    }

    private JsonObject couponJson(Coupon c) {
        JsonObject o = new JsonObject();
        o.addProperty("coupon_sn", c.sn);
        for (String f : new String[]{"coupon_name", "coupon_type", "coupon_money", "order_limit_money", "usable_range", "use_conditions"}) {
            o.add(f, c.kind.get(f).deepCopy());
        }
        o.addProperty("status", status(c));
        o.addProperty("start_use_date", c.start);
        o.addProperty("date_of_expiry", c.expiry);
        o.addProperty("available_days", status(c).equals("usable") ? daysBetween(day(0), c.expiry) + 1 : 0);
        return o;
    }

    private JsonArray couponsJson(List<Coupon> list) {
        JsonArray a = new JsonArray();
        for (Coupon c : list) {
            a.add(couponJson(c));
        }
        return a;
    }

    // ---- catalogue ----

    private JsonArray notices() {
        JsonArray a = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("title", str(n, "title"));
            o.addProperty("create_time", str(n, "create_time"));
            o.addProperty("message_detail_url", abs("pages/notice-" + str(n, "id") + ".html"));
            a.add(o);
        }
        return a;
    }

    private JsonElement index() {
        JsonObject o = new JsonObject();
        JsonArray ads = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("ads")) {
            JsonObject ad = e.getAsJsonObject(), a = new JsonObject();
            a.addProperty("name", str(ad, "name"));
            a.addProperty("url", abs(str(ad, "url")));
            a.addProperty("pic", abs(str(ad, "pic")));
            a.add("products", productList(strings(ad.getAsJsonArray("product_ids"))));
            ads.add(a);
        }
        JsonArray columns = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("columns")) {
            JsonObject col = e.getAsJsonObject(), c = new JsonObject();
            c.addProperty("column_id", str(col, "column_id"));
            c.addProperty("column_name", str(col, "column_name"));
            c.addProperty("icon", abs(str(col, "icon")));
            c.addProperty("url", abs(str(col, "url")));
            columns.add(c);
        }
        o.add("ads", ads);
        o.add("columns", columns);
        o.add("products", productList(strings(catalogue.getAsJsonArray("home_products"))));
        return o;
    }

    private JsonElement columnProducts(String columnId) {
        for (JsonElement e : catalogue.getAsJsonArray("columns")) {
            if (str(e.getAsJsonObject(), "column_id").equals(columnId)) {
                return productList(strings(e.getAsJsonObject().getAsJsonArray("product_ids")));
            }
        }
        return new JsonArray();
    }

    private JsonObject product(String id) {
        JsonObject p = products.get(nz(id));
        if (p == null) throw new Fail("product_not_exist", "商品不存在");
        return p;
    }

    /** Exactly the known products among these ids, in their order. */
    private JsonArray productList(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            if (products.containsKey(id)) a.add(productJson(products.get(id)));
        }
        return a;
    }

    private JsonObject productJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("quota_num");
        o.addProperty("pic", abs(str(p, "pic")));
        JsonArray pics = new JsonArray();
        for (String pic : strings(p.getAsJsonArray("desc_pics"))) {
            pics.add(abs(pic));
        }
        o.add("desc_pics", pics);
        return o;
    }

    /** The unit price for num: the tier with the highest min_num at or below num (tiers ascending). */
    static long unitPrice(JsonObject p, int num) {
        long price = p.get("price").getAsLong();
        for (JsonElement e : p.getAsJsonArray("more_price")) {
            if (num >= num(e.getAsJsonObject(), "min_num")) price = e.getAsJsonObject().get("price").getAsLong();
        }
        return price;
    }

    /** A line's freight: the product's freight once, none from freight_free_limit_num units on. */
    static long freight(JsonObject p, int num) {
        int limit = num(p, "freight_free_limit_num");
        return limit > 0 && num >= limit ? 0 : p.get("freight").getAsLong();
    }

    /** Order lines for "id*num_id*num", checked against stock and quota; each line is the product with num and unit price. */
    private JsonArray lines(String spec) {
        if (spec == null || spec.trim().isEmpty()) throw new Fail("product_not_empty ", "商品不能为空");
        JsonArray lines = new JsonArray();
        for (String item : spec.split("_")) {
            String[] part = item.split("\\*");
            JsonObject p = product(part[0]);
            int num;
            try {
                num = Integer.parseInt(part[1]);
            } catch (RuntimeException e) {
                throw new Fail("product_num_error", "商品数量错误");
            }
            if (num <= 0) throw new Fail("product_num_error", "商品数量错误");
            if (num > num(p, "stock_num")) throw new Fail("product_stockout", str(p, "product_name") + "库存不足");
            int quota = p.has("quota_num") ? num(p, "quota_num") : 0;
            if (quota > 0 && num > quota) {
                throw new Fail("product_exceed_quota_num", str(p, "product_name") + "每单限购" + quota + str(p, "unit"));
            }
            JsonObject line = productJson(p);
            line.addProperty("num", num);
            line.addProperty("price", unitPrice(p, num));
            line.addProperty("freight", freight(p, num));
            lines.add(line);
        }
        return lines;
    }

    private static long sum(JsonArray lines, boolean freight) {
        long total = 0;
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            total += freight ? l.get("freight").getAsLong() : l.get("price").getAsLong() * num(l, "num");
        }
        return total;
    }

    // ---- orders ----

    /** The order preview; no coupon applied, delivery_coupon = the best usable one as a suggestion. */
    private JsonElement favorable(User u, String spec) {
        JsonArray lines = lines(spec);
        long goods = sum(lines, false), freight = sum(lines, true);
        JsonArray usable = new JsonArray(), unusable = new JsonArray();
        Coupon best = null;
        for (Coupon c : u.coupons) {
            if (!status(c).equals("usable")) continue;
            if (fits(c, goods)) {
                usable.add(couponJson(c));
                if (best == null || c.kind.get("coupon_money").getAsDouble() > best.kind.get("coupon_money").getAsDouble()) best = c;
            } else {
                unusable.add(couponJson(c));
            }
        }
        JsonObject coupons = new JsonObject();
        coupons.add("usable", usable);
        coupons.add("unusable", unusable);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.add("products", lines);
        o.addProperty("product_total_money", goods);
        o.addProperty("freight", freight);
        o.addProperty("freight_free_limit_money", 0);
        o.addProperty("favorable_money", 0);
        o.add("coupons", coupons);
        if (best != null) o.add("delivery_coupon", couponJson(best));
        o.addProperty("order_money", goods + freight);
        o.addProperty("real_pay_money", goods + freight);
        return o;
    }

    private JsonElement addOrder(User u, Map<String, String> p) {
        JsonArray lines = lines(p.get("products"));
        String text = nz(p.get("province_name")) + nz(p.get("city_name")) + nz(p.get("district_name")) + nz(p.get("address"));
        if (nz(p.get("contact")).isEmpty() || nz(p.get("phone")).isEmpty() || text.isEmpty()) {
            throw new Fail("receiver_info_error", "收货信息不完整");
        }
        Order o = new Order();
        o.goods = sum(lines, false);
        o.freight = sum(lines, true);
        String couponSn = nz(p.get("coupon_sn"));
        if (!couponSn.isEmpty()) {
            Coupon c = null;
            for (Coupon e : u.coupons) {
                if (e.sn.equals(couponSn)) c = e;
            }
            if (c == null || !fits(c, o.goods)) throw new Fail("coupon_not_usable", "优惠券不可用");
            c.used = true;
            o.couponSn = c.sn;
            o.couponMoney = Math.round(c.kind.get("coupon_money").getAsDouble() * 100);
        }
        o.money = Math.max(0, o.goods + o.freight - o.couponMoney);
        for (JsonElement e : lines) {
            JsonObject product = products.get(str(e.getAsJsonObject(), "product_id"));
            product.addProperty("stock_num", num(product, "stock_num") - num(e.getAsJsonObject(), "num"));
        }
        o.sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++seq % 10000);
        o.user = u;
        o.products = lines;
        o.status = "not_paying";
        o.createdAt = System.currentTimeMillis();
        o.createTime = now();
        o.remark = nz(p.get("remark"));
        o.address = remember(u, p.get("contact"), p.get("phone"), text, nz(p.get("send_contact")));
        u.lastOrderTime = o.createdAt / 1000;
        orders.put(o.sn, o);
        return orderJson(o);
    }

    private Order own(User u, String sn) {
        Order o = orders.get(nz(sn));
        if (o == null || o.user != u) throw new Fail("order_not_exist", "订单不存在");
        return o;
    }

    private JsonArray ordersJson(User u) {
        JsonArray a = new JsonArray();
        List<Order> list = new ArrayList<Order>(orders.values());
        Collections.reverse(list);
        for (Order o : list) {
            if (o.user == u) a.add(orderJson(o));
        }
        return a;
    }

    private static boolean allowCancel(Order o) {
        return o.status.equals("not_paying") || o.status.equals("paid");
    }

    private static boolean allowAfterSale(Order o) {
        return o.status.equals("paid") || o.status.equals("delivery") || o.status.equals("finished");
    }

    JsonObject orderJson(Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("order_sn", o.sn);
        j.addProperty("user_id", o.user.id);
        j.addProperty("mobile", o.user.mobile);
        j.addProperty("status", o.status);
        j.addProperty("status_value", STATUS.get(o.status));
        j.add("products", o.products.deepCopy());
        j.addProperty("product_total_money", o.goods);
        j.addProperty("freight", o.freight);
        j.addProperty("favorable_money", 0);
        if (o.couponSn != null) j.addProperty("coupon_sn", o.couponSn);
        j.addProperty("use_coupon_money", o.couponMoney);
        j.addProperty("order_money", o.money);
        j.addProperty("real_pay_money", o.money);
        j.addProperty("unpaid_money", o.status.equals("not_paying") ? o.money : 0);
        j.addProperty("create_time", o.createTime);
        if (o.paidTime != null) j.addProperty("paid_time", o.paidTime);
        JsonObject d = new JsonObject();
        d.addProperty("address_id", o.address.id);
        d.addProperty("contact", o.address.contact);
        d.addProperty("phone", o.address.phone);
        d.addProperty("address", o.address.address);
        d.addProperty("send_contact", o.address.sendContact);
        j.add("delivery_info", d);
        if (o.express != null) j.add("express_info", o.express.deepCopy());
        j.addProperty("remark", o.remark);
        j.addProperty("is_allow_cancel", allowCancel(o) ? "yes" : "no");
        j.addProperty("is_allow_after_sale", allowAfterSale(o) ? "yes" : "no");
        j.addProperty("yunwang_groupid", str(o.products.get(0).getAsJsonObject(), "yunwang_groupid"));
        if (o.prepayId != null) j.addProperty("prepay_id", o.prepayId);
        if (o.whyCancel != null) j.addProperty("why_cancel", o.whyCancel);
        if (o.comment != null) j.add("comment", o.comment.deepCopy());
        if (o.afterSale != null) j.add("after_sale", o.afterSale.deepCopy());
        return j;
    }

    private JsonElement pay(Order o) {
        if (!o.status.equals("not_paying")) throw new Fail("order_status_error", "订单状态不允许此操作");
        JsonObject pay = catalogue.getAsJsonObject("pay");
        // The prepay id is made up locally; with WeChat Pay, it comes from the payment service's
        // unified order.
        o.prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + hex(10);
        prepays.put(o.prepayId, o);
        JsonObject j = new JsonObject();
        j.addProperty("appid", str(pay, "appid"));
        j.addProperty("noncestr", hex(16));
        j.addProperty("package", "Sign=WXPay");
        j.addProperty("partnerid", str(pay, "partnerid"));
        j.addProperty("prepayid", o.prepayId);
        j.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : j.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue().getAsString()).append('&');
        }
        j.addProperty("sign", md5(sb.append("key=").append(str(pay, "key")).toString()));
        return j;
    }

    /** The payment service reporting a payment: the order becomes paid. */
    JsonElement payNotify(String prepayId) {
        Order o = prepays.get(nz(prepayId));
        if (o == null) throw new Fail("prepay_id_error", "支付单不存在");
        if (o.status.equals("not_paying")) {
            o.status = "paid";
            o.paidTime = now();
        }
        return orderJson(o);
    }

    private JsonElement cancel(Order o, String why) {
        if (!allowCancel(o)) throw new Fail("order_not_allow_cancel", "订单不能取消");
        o.status = "canceled";
        o.whyCancel = nz(why);
        for (JsonElement e : o.products) {
            JsonObject p = products.get(str(e.getAsJsonObject(), "product_id"));
            p.addProperty("stock_num", num(p, "stock_num") + num(e.getAsJsonObject(), "num"));
        }
        return new JsonObject();
    }

    private JsonElement complete(Order o) {
        if (!o.status.equals("delivery")) throw new Fail("order_status_error", "订单状态不允许此操作");
        o.status = "finished";
        return new JsonObject();
    }

    private JsonElement comment(Order o, String star, String content) {
        if (!o.status.equals("finished") || o.comment != null) throw new Fail("order_not_allow_comment", "订单不能评价");
        if (star == null || !star.matches("[1-5]")) throw new Fail("star_error", "评分错误");
        o.comment = new JsonObject();
        o.comment.addProperty("comment_content", nz(content));
        o.comment.addProperty("star", Integer.parseInt(star));
        o.comment.addProperty("create_time", now());
        return new JsonObject();
    }

    private JsonElement afterSale(Order o, String isRefund, String refundMoney) {
        if (!allowAfterSale(o)) throw new Fail("order_not_allow_after_sale", "订单不能申请售后");
        o.afterSale = new JsonObject();
        if ("yes".equals(isRefund)) {
            double cents;
            try {
                cents = Double.parseDouble(nz(refundMoney));
            } catch (NumberFormatException e) {
                throw new Fail("refund_money_error", "退款金额错误");
            }
            if (cents <= 0 || cents > o.money) throw new Fail("refund_money_error", "退款金额不能大于实际支付金额");
            o.afterSale.addProperty("refund_money", Math.round(cents));
        } else if (!"no".equals(isRefund)) {
            throw new Fail("is_refund_error", "售后类型错误");
        }
        o.afterSale.addProperty("is_refund", isRefund);
        o.afterSale.addProperty("create_time", now());
        o.status = "after_sale";
        return new JsonObject();
    }

    /** Staff's side: sets an order's status; shipping gives it an express number. */
    void setOrderStatus(String sn, String status) {
        Order o = orders.get(sn);
        if (o == null || !STATUS.containsKey(status)) throw new IllegalArgumentException(sn + " / " + status);
        o.status = status;
        if (!status.equals("not_paying") && !status.equals("canceled") && o.paidTime == null) o.paidTime = now();
        if (status.equals("delivery") && o.express == null) {
            o.express = new JsonObject();
            o.express.addProperty("express_sn", String.valueOf(100000000000L + (long) (random.nextDouble() * 899999999999L)));
            o.express.addProperty("express_name", "顺丰速运");
        }
    }

    JsonObject findOrder(String sn) {
        Order o = orders.get(sn);
        return o == null ? null : orderJson(o);
    }

    JsonObject latestOrder(String mobile) {
        User u = userByMobile(mobile, false);
        JsonArray a = u == null ? new JsonArray() : ordersJson(u);
        return a.size() == 0 ? null : a.get(0).getAsJsonObject();
    }

    // ---- pages ----

    /** The HTML of /pages/<name>.html: a notice or a catalogue page; null when none. */
    String page(String name) {
        JsonObject page = null;
        for (JsonElement e : catalogue.getAsJsonArray("notices")) {
            if (name.equals("notice-" + str(e.getAsJsonObject(), "id"))) page = e.getAsJsonObject();
        }
        if (page == null && catalogue.getAsJsonObject("pages").has(name)) page = catalogue.getAsJsonObject("pages").getAsJsonObject(name);
        if (page == null) return null;
        String title = esc(page.has("title") ? str(page, "title") : "");
        String text = esc(page.has("content") ? str(page, "content") : str(page, "text"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>";
    }

    // ---- helpers ----

    private static JsonArray page(JsonArray all, String start) {
        int from;
        try {
            from = Integer.parseInt(nz(start));
        } catch (NumberFormatException e) {
            from = 0;
        }
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, from); i < all.size() && i < from + PAGE; i++) {
            a.add(all.get(i));
        }
        return a;
    }

    private String abs(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) return nz(path);
        return root + "/" + path;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<String>();
        for (JsonElement e : a) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** yyyy-MM-dd of today plus offset days. */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static int daysBetween(String from, String to) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            return (int) Math.round((f.parse(to).getTime() - f.parse(from).getTime()) / 86400000.0);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
