// Stand-in for the OpenIM chat SDK (not served): login states.
package com.alibaba.mobileim.login;

public enum YWLoginState {
    idle, success, fail, logining, disconnect
}
