/*
 * Keeps the cart in memory as a HashMap from product_id to a private copy of each product. The map
 * is loaded from the "shopping_cart" preferences file when the singleton is built, and
 * saveProductMap writes the whole map back as JSON after each change. Totals are computed on the
 * fly from that map, with prices and freight in cents and the results in yuan.
 */
package me.cytafen.customer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ProductPrice;

/**
 * The shopping cart: products keyed by product_id with their quantity in Product.num, saved as
 * JSON in SharedPreferences after every change.
 */
public class CartManager {

    private static final String PREFS_NAME = "shopping_cart";
    private static final String KEY_PRODUCT_MAP = "product_map";

    private static CartManager instance;

    private final Context context;
    /**
     * The constructor leaves this non-null: if the entry is absent, or Gson reads the JSON as
     * null, it starts as an empty map.
     */
    private HashMap<String, Product> productMap;

    private CartManager(Context context) {
        this.context = context;
        String json = prefs().getString(KEY_PRODUCT_MAP, null);
        if (json != null) {
            productMap = new Gson().fromJson(json, new TypeToken<HashMap<String, Product>>() {
            }.getType());
        }
        if (productMap == null) {
            productMap = new HashMap<String, Product>();
        }
    }

    /** One cart per application. */
    public static synchronized CartManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Because contexts are compared, a different application context replaces the singleton
        // and reloads the cart from preferences.
        if (instance == null || instance.context != appContext) {
            instance = new CartManager(appContext);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Adds one unit; a product not yet in the cart enters with a quantity of 1. */
    public void addProduct(Product product) {
        Product cached = productMap.get(product.getProduct_id());
        if (cached == null) {
            // A copy, so the caller's product keeps its own num.
            Gson gson = new Gson();
            cached = gson.fromJson(gson.toJson(product), Product.class);
            cached.setNum(1);
            productMap.put(cached.getProduct_id(), cached);
        } else {
            // An existing entry only gains 1. The passed product's other fields do not refresh the
            // cached copy, so its price and tiers stay as they were when first added.
            cached.setNum(cached.getNum() + 1);
        }
        saveProductMap(productMap);
    }

    /** Removes one unit; the product leaves the cart at 0. */
    public void reduceProduct(Product product) {
        Product cached = productMap.get(product.getProduct_id());
        if (cached == null) {
            return;
        }
        // Using <= 1 also removes entries whose num is already 0 or negative.
        if (cached.getNum() <= 1) {
            productMap.remove(cached.getProduct_id());
        } else {
            cached.setNum(cached.getNum() - 1);
        }
        saveProductMap(productMap);
    }

    /** The product's quantity in the cart, 0 when absent. */
    public int getProductNum(Product product) {
        Product cached = productMap.get(product.getProduct_id());
        return cached == null ? 0 : cached.getNum();
    }

    public boolean containsProduct(Product product) {
        return productMap.containsKey(product.getProduct_id());
    }

    /** Sum of the quantities. */
    public int getTotalNum() {
        int total = 0;
        for (Product product : productMap.values()) {
            total += product.getNum();
        }
        return total;
    }

    public boolean isCartEmpty() {
        return productMap.isEmpty();
    }

    /** The live map; callers that edit it save it with saveProductMap. */
    public HashMap<String, Product> getProductMap() {
        return productMap;
    }

    public void saveProductMap(HashMap<String, Product> map) {
        productMap = map;
        // apply writes to disk asynchronously, but the in-memory map is already current, so reads
        // right after a change see it.
        prefs().edit().putString(KEY_PRODUCT_MAP, new Gson().toJson(productMap)).apply();
    }

    /** A new list of the cart's products. */
    public List<Product> getProductList() {
        return new ArrayList<Product>(productMap.values());
    }

    /** Empties the cart and saves it. */
    public void clear() {
        productMap.clear();
        saveProductMap(productMap);
    }

    /**
     * Goods total in yuan. The unit price is the last tier (ascending min_num) whose min_num is
     * not above num, the first tier below all of them, the base price with no tiers.
     */
    public double getTotalPrice() {
        double cents = 0;
        for (Product product : productMap.values()) {
            // Each line adds unit price times quantity in cents. For example, 3 units at 1250
            // cents add 3750, and a total of 3750 returns 37.5.
            cents += getUnitPrice(product) * product.getNum();
        }
        return NumberUtils.round(cents / 100.0);
    }

    /**
     * Freight total in yuan: each product's freight, except a product whose quantity reaches its
     * freight_free_limit_num (when above 0) ships free.
     */
    public double getTotalFreight() {
        double cents = 0;
        for (Product product : productMap.values()) {
            int limit = product.getFreight_free_limit_num();
            if (limit > 0 && product.getNum() >= limit) {
                continue;
            }
            // Freight counts once per product, not per unit: with freight 800 and limit 3, num 2
            // adds 800 and num 3 adds nothing.
            cents += product.getFreight();
        }
        return NumberUtils.round(cents / 100.0);
    }

    private static double getUnitPrice(Product product) {
        List<ProductPrice> prices = product.getMore_price();
        if (CollectionUtils.isEmpty(prices)) {
            return product.getPrice();
        }
        // Starting at the first tier means a quantity below every min_num still gets that tier's
        // price.
        double unitPrice = prices.get(0).getPrice();
        for (ProductPrice price : prices) {
            // Tiers must be in ascending min_num. With tiers (1, 1000) and (5, 900), num 6 picks
            // 900 and num 3 stays at 1000. An unsorted list would end on whichever matching tier
            // came last.
            if (product.getNum() >= price.getMin_num()) {
                unitPrice = price.getPrice();
            }
        }
        return unitPrice;
    }
}
