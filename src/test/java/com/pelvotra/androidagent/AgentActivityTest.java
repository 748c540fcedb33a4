/*
 * Drives AgentActivity and DeviceNetwork under Robolectric and checks what reaches the game, read
 * back as log lines tagged "Unity" in the form "object.method: message". Each test starts from a
 * freshly set-up activity with the log cleared, so only its own calls count. Covered are version
 * replies for known and absent packages, the APK install request and how its result is filtered,
 * the package broadcast handling and relaunch, and the Wi-Fi and cell signal levels.
 */
package com.pelvotra.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.pelvotra.supergoal.DeviceNetwork;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class AgentActivityTest {
    /**
     * Prefixes of the game object and method each reply is addressed to: version replies go to the
     * first, package-receiver notes to the second.
     */
    private static final String TO_UPDATER = "ClientAutoUpdater._localVerInfoReceiver: ";
    private static final String TO_HANDLER = "ClientAutoUpdater._androidMsgHandler: ";

    private AgentActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        // Cleared after setup so that messages from launching the activity are not counted.
        ShadowLog.clear();
    }

    private static List<String> gameMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void versionInfoOfKnownAndUnknownPackage() {
        activity.getClientVersionInfos(activity.getPackageName());
        activity.getClientVersionInfos("com.example.absent");
        // Each reply joins two values with "$"; for the absent package the expected reply is "-1"
        // with an empty second part.
        assertEquals(Arrays.asList(TO_UPDATER + "32$1.0.0", TO_UPDATER + "-1$"), gameMessages());
    }

    @Test
    public void installApkAsksTheInstallerAndReportsItsResult() {
        activity.installApk("/sdcard/updates", "update.apk");
        IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AgentActivity.INSTALL_APK_REQ, install.requestCode);
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        // The data URI is the directory and file name joined by "/" under the file scheme.
        assertEquals(Uri.parse("file:///sdcard/updates/update.apk"), install.intent.getData());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());

        // Neither a foreign request code nor a cancelled install may produce a message to the
        // game.
        activity.onActivityResult(AgentActivity.INSTALL_APK_REQ + 1, Activity.RESULT_OK, null);
        activity.onActivityResult(AgentActivity.INSTALL_APK_REQ, Activity.RESULT_CANCELED, null);
        assertTrue(gameMessages().isEmpty());
        // Delivering the result for the recorded intent sends the matching request code with
        // RESULT_OK, the one case that reports back.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertEquals(1, gameMessages().size());
        assertTrue(gameMessages().get(0).startsWith(TO_UPDATER + "onActivityResult()"));
    }

    @Test
    public void packageReceiverTellsTheGameAndRelaunchesReplacedPackage() {
        // Installed with no launcher activity, so replacing this package has nothing to relaunch.
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.service";
        shadowOf(activity.getPackageManager()).installPackage(noLauncher);

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.service");
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.service");
        // Neither the add nor the replace of the other package may start an activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        broadcast(Intent.ACTION_PACKAGE_REPLACED, activity.getPackageName());
        Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AgentActivity.class.getName(), relaunch.getComponent().getClassName());

        String invoked = TO_HANDLER + "AgentListener onReceive() invoked";
        // An add broadcast logs only the receiver note; a replace also logs the package name, and
        // only replacing this app's own package relaunches AgentActivity.
        assertEquals(Arrays.asList(invoked,
                invoked, TO_HANDLER + "Package to auto-install: com.example.service",
                invoked, TO_HANDLER + "Package to auto-install: " + activity.getPackageName()), gameMessages());
    }

    private void broadcast(String action, String packageName) {
        activity.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null)));
        // Idling the main looper delivers the broadcast before the next assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signalStrengthsThroughUnitysActivity() {
        // Robolectric's WifiManager turns the RSSI into a share of the top level set here.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // At the top level the Wi-Fi strength comes back as 4.
        assertEquals(4, DeviceNetwork.GetWifiSignalStrength());

        CellInfo strongGsm = CellInfoGsmBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).build()).build();
        CellInfo weakLte = CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-110).setRsrp(-125).build()).build();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A strong GSM cell, a weak LTE cell and a default NR cell; the expected answer is the LTE
        // level, checked first to be lower than the GSM one.
        shadowOf(telephony).setAllCellInfo(Arrays.asList(strongGsm, weakLte, CellInfoNrBuilder.newBuilder().build()));
        int lteLevel = ((android.telephony.CellInfoLte) weakLte).getCellSignalStrength().getLevel();
        assertTrue(lteLevel < ((android.telephony.CellInfoGsm) strongGsm).getCellSignalStrength().getLevel());
        assertEquals(lteLevel, DeviceNetwork.GetTeleSignalStrength());
        shadowOf(telephony).setAllCellInfo(null);
        // With no cell list at all the level comes back as 0.
        assertEquals(0, DeviceNetwork.GetTeleSignalStrength());
    }
}
