/*
 * Listens for package added and replaced broadcasts, reports each to Unity, and relaunches a
 * package after it is replaced. AgentActivity registers and unregisters the single static instance
 * around its own lifetime.
 */
package com.pelvotra.androidagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class AgentListener extends BroadcastReceiver {

    private static IntentFilter mIntentFilter;
    /**
     * One shared instance, so unregisterReceiver removes the same object that registerReceiver
     * added.
     */
    private static AgentListener instance = new AgentListener();

    public static void registerReceiver(Context context)
    {
        mIntentFilter = new IntentFilter();
        // Package broadcasts carry a package: data URI, so the filter needs this scheme to match
        // them.
        mIntentFilter.addDataScheme("package");
        mIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        mIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        context.registerReceiver(instance, mIntentFilter);
    }

    public static void unregisterReceiver(Context context)
    {
        context.unregisterReceiver(instance);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msgForUnity = "AgentListener onReceive() invoked";

        // Sent for every matching broadcast, whether added or replaced.
        UnityPlayer.UnitySendMessage(AgentActivity.CALLER_OBJ_NAME, AgentActivity.CALLER_MSG_HANDLER, msgForUnity);

        String action = intent.getAction();

        if(Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            PackageManager pm = context.getPackageManager();
            // The scheme-specific part of the data URI is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            msgForUnity = "Package to auto-install: " + packageName;

            UnityPlayer.UnitySendMessage(AgentActivity.CALLER_OBJ_NAME, AgentActivity.CALLER_MSG_HANDLER, msgForUnity);

            Intent intentLaunch = pm.getLaunchIntentForPackage(packageName);
            // packages without a launcher activity have no launch intent
            if (intentLaunch != null) {
                // NEW_TASK lets the launch start from a receiver context that may not be an
                // activity.
                intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentLaunch);
            }
        }
    }
}
