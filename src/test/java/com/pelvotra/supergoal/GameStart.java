/*
 * Plays the game's side from start to end with real timing against a letter server outside the
 * test, then prints what happened instead of asserting. A profile is written before the service
 * App requested is built, then the launch activity makes the game's calls and prints the signal
 * levels and the installer request. The test then waits for the first letter notifications and for
 * one more poll, and prints the game's log lines and every notification.
 */
package com.pelvotra.supergoal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.melvirex.MyJobService;
import com.pelvotra.androidagent.AgentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, kept out of the plain test run: Android (Robolectric) starts App from the manifest,
 * the launcher and the service App asked for; then this plays the game's part against
 * stubs/letter_server.py, which must be running (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void run() throws Exception {
        App app = App.getInstance();
        File files = app.getExternalFilesDir(null);
        // Written before the service is built, since the service reads the profile when it is
        // created.
        Files.write(new File(files, "JavaUserInfoProfile.json").toPath(),
                ("{\"UserID\":1001,\"Version\":\"1.0.0\",\"ChannelID\":\"TCM\",\"DeviceID\":\"device-1\","
                        + "\"DeviceType\":\"2\",\"Language\":5,\"PreUrl\":\"http://127.0.0.1\"}").getBytes(UTF_8));
        // The intent App started during its own creation, so the service is built as Android would
        // start it.
        Intent service = shadowOf(app).getNextStartedService();
        MyJobService letters = Robolectric.buildService(MyJobService.class, service).create().startCommand(0, 1).get();
        AgentActivity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();

        activity.getClientVersionInfos(app.getPackageName());
        activity.getClientVersionInfos("com.example.absent");
        System.out.println("Wi-Fi signal level: " + DeviceNetwork.GetWifiSignalStrength());
        System.out.println("Mobile signal level: " + DeviceNetwork.GetTeleSignalStrength());
        activity.installApk(files.getPath(), "update.apk");
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Installer asked: " + install.getAction() + " " + install.getData() + " " + install.getType());

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Waits up to 40 one-second steps for the first poll to post a notification.
        for (int second = 0; second < 40 && posted.isEmpty(); second++) {
            Thread.sleep(1000);
            posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        }
        System.out.println("First poll done; next in " + letters.mNextPullTime + " s, LastReadTime now "
                + MyJobService.lastNoticeTime);
        // Waits for the next poll, capped at 30 s plus a 3 s margin, e.g. a NextPullTime of 45
        // gives 33 s.
        Thread.sleep(Math.min(letters.mNextPullTime, 30) * 1000L + 3000);

        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Game received " + message.msg);
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
