// Stand-in for the OpenIM chat SDK (not served): password types.
package com.alibaba.mobileim.login;

public enum YWPwdType {
    pwd
}
