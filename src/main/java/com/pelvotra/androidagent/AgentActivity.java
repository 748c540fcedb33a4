/*
 * Unity activity that bridges version lookups and APK installation between the Unity side and
 * Android. onCreate stores itself in the static mContext and registers AgentListener for package
 * broadcasts, and onDestroy unregisters it. The public methods reply to Unity through
 * UnitySendMessage addressed to the ClientAutoUpdater object.
 */
package com.pelvotra.androidagent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.io.File;

public class AgentActivity extends UnityPlayerProxyActivity {
    public static Context mContext = null;
    public static String CALLER_OBJ_NAME = "ClientAutoUpdater";
    public static String CALLER_MSG_HANDLER = "_androidMsgHandler";
    private static String _CALLER_VERINFO_RECORDER = "_localVerInfoReceiver";
    /**
     * Separator between version code and version name in the string sent by getClientVersionInfos.
     */
    private static String _STR_LINKER = "$";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        AgentListener.registerReceiver(mContext);
    }

    @Override
    protected void onDestroy()
    {
        AgentListener.unregisterReceiver(this);
        super.onDestroy();
    }

    public void getClientVersionInfos(String apkBundleName) {
        int nVerCode = _getVerCode(mContext, apkBundleName);
        String strVerName = _getVerName(mContext, apkBundleName);
        // Example: versionCode 12 and versionName 1.2.0 give "12$1.2.0"; an uninstalled package
        // gives "-1$" from the fallbacks below.
        String verInfo = Integer.toString(nVerCode) + _STR_LINKER + strVerName;

        UnityPlayer.UnitySendMessage(CALLER_OBJ_NAME, _CALLER_VERINFO_RECORDER, verInfo);
    }

    public void installApk(String fileDir, String fileName) {
        File file = new File(fileDir, fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // The result returns to onActivityResult under request code 777.
        startActivityForResult(intent, INSTALL_APK_REQ);
    }

    static final int INSTALL_APK_REQ = 777;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INSTALL_APK_REQ) {
            // Only RESULT_OK is reported, as a fixed marker string sent to the same receiver
            // method as the version info.
            if (resultCode == AgentActivity.RESULT_OK) {
                String msg = "onActivityResult()######################################################";

                UnityPlayer.UnitySendMessage(CALLER_OBJ_NAME, _CALLER_VERINFO_RECORDER, msg);
            }

        }
    }

    /**
     * Returns -1 when apkBundleName is not installed.
     */
    protected int _getVerCode(Context context, String apkBundleName) {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(apkBundleName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("version code err ->", e.getMessage());
        }
        return verCode;
    }

    /**
     * Returns an empty string when the package is not installed.
     */
    protected String _getVerName(Context context, String apkBundleName) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(apkBundleName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("version name err ->", e.getMessage());
        }
        return verName;
    }
}
