// Stand-in for the OpenIM chat SDK (not served): the stored IM account (user id and password), empty until a login.
package com.alibaba.mobileim.utility;

public class c {
    private static String sUserId = "";
    private static String sPassword = "";

    /** Stored user id, "" when none. */
    public static String a() {
        return sUserId;
    }

    /** Stored password, "" when none. */
    public static String c() {
        return sPassword;
    }

    /** Stand-in internal: the login service stores the account here ("" and "" on logout). */
    public static void store(String userId, String password) {
        sUserId = userId == null ? "" : userId;
        sPassword = password == null ? "" : password;
    }
}
