// Stand-in for the Umeng social SDK: the screen WeChat calls back after a share; a plain Activity.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
