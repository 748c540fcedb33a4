// Stand-in for the share SDK's WeChat callback activity (no registry here serves the SDK, and
// WeChat's sign-in and share services are not rebuilt): it takes WeChat's result and closes.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
