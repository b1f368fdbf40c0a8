// Stand-in for the OpenIM chat SDK (not served): a chat contact.
package com.alibaba.mobileim.contact;

public interface IYWContact {
    String getUserId();
}
