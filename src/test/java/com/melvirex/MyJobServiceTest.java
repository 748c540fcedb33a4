/*
 * Exercises MyJobService against a local HTTP server that plays the letters endpoint: the server
 * records each JSON request body and answers with one private and one public letter timed just
 * after the request's LastReadTime. The first test checks that no request goes out without a
 * profile file, then which profile fields are sent, the order of the posted notifications, and how
 * the stored read time and pull interval carry into the next poll. The second test checks that an
 * https PreUrl survives creation on a newer target SDK, and that destroying the service ends its
 * polling threads.
 */
package com.melvirex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    @Test
    public void pollsTheProfilesServerAndPostsEachLetter() throws Exception {
        // Filled on the server's handler thread and read by the test thread after each
        // requestNotice call, so the assertions rely on requestNotice returning only after its
        // exchange completes.
        List<JSONObject> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9010), 0);
        server.createContext("/api/compensation/letter/letters", exchange -> {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                requests.add(request);
                long read = request.getLong("LastReadTime");
                // Letter times are offset from the time sent, e.g. LastReadTime 1000 gives a
                // private letter at 1020 and a public one at 1010, so both count as unread;
                // NextPullTime 45 is echoed later by mNextPullTime.
                byte[] answer = ("{\"NextPullTime\":45,"
                        + "\"PrivateLetters\":[{\"ID\":1,\"Title\":\"Reward\",\"Content\":\"200 coins\",\"CreatedTime\":"
                        + (read + 20) + ",\"LetterType\":1}],"
                        + "\"PublicLetters\":[{\"ID\":2,\"Title\":\"Maintenance\",\"Content\":\"Friday\",\"CreatedTime\":"
                        + (read + 10) + ",\"LetterType\":2}]}").getBytes(UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception e) {
                // A body that does not parse, or has no LastReadTime, gets a 500 with no body,
                // since -1 tells HttpServer that no content follows.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Set up while no profile file exists, so this instance has nothing to poll with.
            MyJobService service = Robolectric.setupService(MyJobService.class);
            service.requestNotice();
            assertTrue("no profile, no request", requests.isEmpty());

            Files.write(new File(app.getExternalFilesDir(null), "JavaUserInfoProfile.json").toPath(),
                    ("{\"UserID\":4242,\"Version\":\"3.2.0\",\"ChannelID\":\"CH7\",\"DeviceID\":\"dev-9\","
                            + "\"DeviceType\":\"1\",\"Language\":2,\"PreUrl\":\"http://127.0.0.1\"}").getBytes(UTF_8));
            // A fresh service is needed because the profile is read when the service is set up;
            // the earlier instance would still lack it.
            service = Robolectric.setupService(MyJobService.class);
            // Captured right after setup, since the first request is expected to carry this same
            // value as LastReadTime.
            long firstRun = MyJobService.lastNoticeTime;
            service.requestNotice();

            JSONObject request = requests.get(0);
            assertEquals(4242, request.getLong("UserID"));
            assertEquals("3.2.0", request.getString("Version"));
            assertEquals("CH7", request.getString("ChannelID"));
            assertEquals("dev-9", request.getString("DeviceID"));
            assertEquals("1", request.getString("DeviceType"));
            assertEquals(2, request.getInt("Language"));
            assertEquals(firstRun, request.getLong("LastReadTime"));

            List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            assertEquals(2, posted.size());
            assertEquals("Reward", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("200 coins", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Maintenance", posted.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Strictly greater than the newest letter time (firstRun + 20) shows the saved read
            // time moved past every letter just received.
            long saved = app.getSharedPreferences("NoticeTime", Context.MODE_PRIVATE).getLong("lastNoticeTime", 0);
            assertTrue(saved > firstRun + 20);
            assertEquals(45, service.mNextPullTime);

            service.requestNotice();
            // The second poll must send the time saved after the first, not firstRun again.
            assertEquals(saved, requests.get(1).getLong("LastReadTime"));
        } finally {
            // Stopping with no delay frees port 9010 even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void serviceOnANewerPlatformKeepsHttpsAndStopsPollingWhenDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Raising the target SDK puts the service in the newer-platform case, where the https
        // PreUrl must stay unchanged.
        app.getApplicationInfo().targetSdkVersion = 24;
        Files.write(new File(app.getExternalFilesDir(null), "JavaUserInfoProfile.json").toPath(),
                ("{\"UserID\":1,\"Version\":\"1\",\"ChannelID\":\"C\",\"DeviceID\":\"D\",\"DeviceType\":\"2\","
                        + "\"Language\":5,\"PreUrl\":\"https://letters.example\"}").getBytes(UTF_8));
        // Counted before the service starts, so threads left by other tests form the baseline.
        long pollThreads = pollThreads();
        ServiceController<MyJobService> controller = Robolectric.buildService(MyJobService.class).create();
        assertEquals("https://letters.example", controller.get().mJavaUserInfoProfile.PreUrl);

        controller.destroy();
        // Polls every 100 ms for at most 20 tries, about 2 seconds, for the poll threads to end.
        for (int wait = 0; wait < 20 && pollThreads() > pollThreads; wait++) {
            Thread.sleep(100);
        }
        assertEquals(pollThreads, pollThreads());
    }

    /**
     * A poll thread is any thread whose stack has a run frame in a nested or anonymous class of
     * MyJobService.
     */
    private static long pollThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().startsWith(MyJobService.class.getName() + "$") && frame.getMethodName().equals("run")))
                .count();
    }
}
