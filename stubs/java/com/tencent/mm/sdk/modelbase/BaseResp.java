// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served): base of the responses WeChat sends back.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    /** The command this answers, e.g. ConstantsAPI.COMMAND_PAY_BY_WX. */
    public abstract int getType();

    /**
     * The SDK's ErrCode also has ERR_COMM and ERR_AUTH_DENIED.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }
}
