// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served): command types.
package com.tencent.mm.sdk.constants;

/**
 * Only the pay command is defined here; the WeChat SDK defines more, such as
 * COMMAND_SENDMESSAGE_TO_WX.
 */
public interface ConstantsAPI {
    int COMMAND_PAY_BY_WX = 5;
}
