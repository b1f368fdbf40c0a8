/*
 * Each getter and setter reads or writes one key of the "user_prefs" file directly, with no
 * in-memory cache, so every call returns the latest applied value. Objects (the user, the region
 * list, the receiver info) are stored as Gson JSON text and rebuilt on each read. Scalar flags and
 * times use the typed getters, with 0, false or "" as defaults. clearUserData wipes only the
 * account-bound keys, so the push-alias flag, the region cache and the stored version code survive
 * a sign-out.
 */
package me.cytafen.customer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.bean.Province;
import me.cytafen.customer.bean.ReceiverInfo;
import me.cytafen.customer.bean.User;

/**
 * The user's stored state: the signed-in user and its encrypted password (the server's
 * password_encrypt, kept as given), push alias flag, region cache, version code, last order time
 * and the last receiver info.
 */
public class UserPrefs {

    private static final String PREFS_NAME = "user_prefs";

    private static final String KEY_USER = "user";
    private static final String KEY_ENCRYPT_PWD = "encrypt_pwd";
    private static final String KEY_USER_LOGINED = "user_logined";
    private static final String KEY_JPUSH_ALIAS_SET = "jpush_alias_set";
    private static final String KEY_LAST_GET_REGION_TIME = "last_get_region_time";
    private static final String KEY_PROVINCE_LIST = "province_list";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_LAST_ORDER_CREATE_TIME = "last_order_create_time";
    private static final String KEY_RECEIVER_INFO = "receiver_info";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getEncryptPwd(Context context) {
        // Defaults to "" rather than null, so callers can concatenate or compare without a null
        // check.
        return prefs(context).getString(KEY_ENCRYPT_PWD, "");
    }

    public static void saveEncryptPwd(Context context, String encryptPwd) {
        // The value is stored exactly as passed; nothing here encrypts or decodes it.
        prefs(context).edit().putString(KEY_ENCRYPT_PWD, encryptPwd).apply();
    }

    /** The stored user, or null when none is stored. */
    public static User getUser(Context context) {
        String json = prefs(context).getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        // Gson rebuilds a new User on each call, so edits to the returned object are not stored
        // until saveUser is called.
        return new Gson().fromJson(json, User.class);
    }

    public static void saveUser(Context context, User user) {
        // A null user is written as the JSON text "null", which getUser reads back as null.
        prefs(context).edit().putString(KEY_USER, new Gson().toJson(user)).apply();
    }

    public static boolean isUserLogined(Context context) {
        // The login flag is kept apart from KEY_USER: a stored user does not by itself mean logged
        // in, and the default is false.
        return prefs(context).getBoolean(KEY_USER_LOGINED, false);
    }

    public static void setUserLogined(Context context, boolean logined) {
        prefs(context).edit().putBoolean(KEY_USER_LOGINED, logined).apply();
    }

    /** Signs the user out: no user, no password, not logged in, no order time or receiver. */
    public static void clearUserData(Context context) {
        // One editor and one apply, so the five removals land together.
        prefs(context).edit()
                .remove(KEY_USER)
                .remove(KEY_ENCRYPT_PWD)
                .remove(KEY_USER_LOGINED)
                .remove(KEY_LAST_ORDER_CREATE_TIME)
                .remove(KEY_RECEIVER_INFO)
                .apply();
    }

    public static boolean isJpushAliasSet(Context context) {
        // Defaults to false, so a fresh install or cleared data counts as not yet set.
        return prefs(context).getBoolean(KEY_JPUSH_ALIAS_SET, false);
    }

    public static void setJpushAliasSet(Context context, boolean set) {
        prefs(context).edit().putBoolean(KEY_JPUSH_ALIAS_SET, set).apply();
    }

    public static long getLastGetRegionTime(Context context) {
        // 0 when regions were never fetched.
        return prefs(context).getLong(KEY_LAST_GET_REGION_TIME, 0L);
    }

    public static void saveLastGetRegionTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_LAST_GET_REGION_TIME, time).apply();
    }

    /** The cached regions, an empty list when none are cached. */
    public static List<Province> getProvinceList(Context context) {
        String json = prefs(context).getString(KEY_PROVINCE_LIST, null);
        if (json == null) {
            return new ArrayList<Province>();
        }
        // The anonymous TypeToken keeps the element type, so the list holds Province objects
        // rather than Gson's generic maps.
        return new Gson().fromJson(json, new TypeToken<List<Province>>() {
        }.getType());
    }

    public static void saveProvinceList(Context context, List<Province> provinceList) {
        prefs(context).edit().putString(KEY_PROVINCE_LIST, new Gson().toJson(provinceList)).apply();
    }

    public static int getVersionCode(Context context) {
        // Returns 0 until saveVersionCode runs; AppUtil.getAppVersionCode also returns 0 when its
        // lookup fails.
        return prefs(context).getInt(KEY_VERSION_CODE, 0);
    }

    public static void saveVersionCode(Context context, int versionCode) {
        prefs(context).edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }

    public static void saveLastOrderCreateTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_LAST_ORDER_CREATE_TIME, time).apply();
    }

    public static void saveReceiverInfo(Context context, ReceiverInfo receiverInfo) {
        // Replaces the whole receiver; WXPayEntryActivity reads it back as its fallback receiver.
        prefs(context).edit().putString(KEY_RECEIVER_INFO, new Gson().toJson(receiverInfo)).apply();
    }

    /** The last saved receiver info, or null when none is saved. */
    public static ReceiverInfo getReceiverInfo(Context context) {
        String json = prefs(context).getString(KEY_RECEIVER_INFO, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, ReceiverInfo.class);
    }
}
