// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served): the answer to a payment request.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Lacks the SDK's returnKey and extData fields.
 */
public class PayResp extends BaseResp {
    /** The prepay id of the request answered. */
    public String prepayId;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
