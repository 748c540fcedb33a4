// Stand-in for the share SDK's Config (no registry here serves the SDK): its settings only.
package com.umeng.socialize;

public class Config {
    public static boolean DEBUG = false;
    public static String shareType;
}
