// Stand-in for the share SDK's entry point (no registry here serves the SDK, and its share and
// sign-in services are not rebuilt): one instance per process.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
