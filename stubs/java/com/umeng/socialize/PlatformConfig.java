// Stand-in for the share SDK's PlatformConfig (no registry here serves the SDK): it keeps the
// keys of each platform, by platform name.
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {
    public static final Map<String, String[]> keys = new HashMap<>();

    public static void setWeixin(String appId, String appSecret) {
        keys.put("weixin", new String[] {appId, appSecret});
    }

    public static void setTwitter(String consumerKey, String consumerSecret) {
        keys.put("twitter", new String[] {consumerKey, consumerSecret});
    }
}
