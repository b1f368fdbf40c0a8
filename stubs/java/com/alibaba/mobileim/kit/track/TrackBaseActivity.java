// Stand-in for the OpenIM chat SDK (not served): the SDK's base activity (page tracking); a plain Activity here.
package com.alibaba.mobileim.kit.track;

import android.app.Activity;

public class TrackBaseActivity extends Activity {
}
