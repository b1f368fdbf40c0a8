// Stand-in for the OpenIM chat SDK (not served): login parameters.
package com.alibaba.mobileim;

import com.alibaba.mobileim.login.YWPwdType;

public class h {
    final String userId;
    final String password;
    int environment;
    YWPwdType pwdType;

    private h(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    /** Login parameters for this user and password. */
    public static h a(String userId, String password) {
        return new h(userId, password);
    }

    /** Sets the environment mode. */
    public void a(int environment) {
        this.environment = environment;
    }

    /** Sets the password type. */
    public void a(YWPwdType pwdType) {
        this.pwdType = pwdType;
    }
}
