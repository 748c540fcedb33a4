/*
 * Checks what App sets up when Robolectric creates it from the manifest and how its notifications
 * behave. The first test covers the share keys and settings, the persisted periodic job for
 * MyJobService and the service start; the next two cover letter notifications, whose tap goes
 * through H5Activity to the launch activity, and the text-only notification that reuses one id.
 * The last checks that the WeChat entry activity resolves by name and is exported.
 */
package com.pelvotra.supergoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.melvirex.MyJobService;
import com.pelvotra.androidagent.AgentActivity;
import com.pelvotra.supergoal.wxapi.WXEntryActivity;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startFromManifestSetsUpSharingAndLetterService() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The Application Robolectric created must be the same object App.getInstance returns.
        assertSame(app, App.getInstance());
        assertTrue(PlatformConfig.keys.containsKey("weixin") && PlatformConfig.keys.containsKey("twitter"));
        assertTrue(Config.DEBUG);
        assertEquals("u3d", Config.shareType);

        // The letters job is scheduled under id 1000, and the service is also started at once.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1000);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted() && job.isPeriodic());
        assertEquals(MyJobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void letterNotificationAutoCancelsAndItsTapBringsTheGameUp() throws Exception {
        App app = App.getInstance();
        app.sendFlagAutoCancelNotification("Reward", "200 coins");
        app.sendFlagAutoCancelNotification("Maintenance", "Friday");
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(2, notifications.size());
        // Two letters give two notifications, and the second is found under id 3.
        Notification letter = notifications.getNotification(3);
        assertEquals("Maintenance", letter.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("app_icon", app.getResources().getResourceEntryName(letter.icon));
        assertNotNull(letter.getLargeIcon());
        // Auto-cancel removes the notification from the shade once it is tapped.
        assertTrue((letter.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        letter.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), opened.getComponent().getClassName());
        // H5Activity is built from the intent the tap fired, so it runs as the notification would
        // start it.
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, opened).create().get();
        // The package's launch intent resolves to AgentActivity, and H5Activity finishes right
        // after starting it.
        assertEquals(AgentActivity.class.getName(), shadowOf(h5).getNextStartedActivity().getComponent().getClassName());
        assertTrue(h5.isFinishing());
    }

    @Test
    public void textOnlyNotificationKeepsOneId() {
        App app = App.getInstance();
        app.showNotifyOnlyText();
        app.showNotifyOnlyText();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Both calls post under id 1, so the second replaces the first.
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification(1));
    }

    @Test
    public void weChatResultReachesWXEntryActivity() {
        // Addressed by name under the application id, as WeChat's result is delivered.
        Intent result = new Intent().setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".wxapi.WXEntryActivity");
        ActivityInfo entry = App.getInstance().getPackageManager().resolveActivity(result, 0).activityInfo;
        assertEquals(WXEntryActivity.class.getName(), entry.name);
        // Android lets another app start only an exported activity.
        assertTrue(entry.exported);
        assertNotNull(Robolectric.buildActivity(WXEntryActivity.class, result).create().get());
    }
}
