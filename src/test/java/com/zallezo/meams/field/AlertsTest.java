/*
 * Runs the background alert listener end to end: a local AppServer serves the events appended to a
 * temp file, Page starts the app and calls the MeamsAlerts plugin as the page would, and each test
 * pumps the main looper and the started services until the expected notifications, jobs or service
 * state appear. setUp gives every test two events and a fresh app; tearDown stops alerts before
 * the server goes away so no service or job carries into the next test.
 */
package com.zallezo.meams.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private Path events;
    private AppServer server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        events = Files.createTempFile("events", ".jsonl");
        event("{\"id\":1,\"type\":\"ticket_new\",\"title\":\"New ticket T24-0153 · high\",\"body\":\"Pump 3 leaks\",\"link\":\"/tickets/153\"}");
        event("{\"id\":2,\"type\":\"chat_message\",\"title\":\"Ana\",\"body\":\"On my way\"}");
        // The stream test reads the port actually used back from address() to bring the server up
        // again on it.
        server = new AppServer(0, "secret", events, events.getParent(), 100);
        page = new Page();
    }

    @After
    public void tearDown() throws Exception {
        page.call("MeamsAlerts", "stop", "{}");
        page.settle(100);
        server.stop();
    }

    private void event(String line) throws Exception {
        Files.write(events, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    private JSONObject start(String token) throws Exception {
        return page.call("MeamsAlerts", "start", "{\"server\":\"" + server.address() + "/\",\"token\":\"" + token
                + "\",\"strings\":{\"n_new\":\"Nuevo {number} ({priority})\",\"pr_high\":\"alta\"}}");
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Each round pumps for at least 20 ms, so the wait gives up after 20 s or more and then
        // fails the assertion.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) page.settle(20);
        assertTrue(done.getAsBoolean());
    }

    private long shown(String text) {
        // Matches on any part of the "id channel | title | text" line Page.notifications builds,
        // so a short text can match several notifications.
        return page.notifications().stream().filter(n -> n.contains(text)).count();
    }

    private JSONObject data(String method) throws Exception {
        return page.call("MeamsAlerts", method, "{}").getJSONObject("data");
    }

    @Test
    public void startShowsEachEventOnceOnItsChannelAndStopEndsIt() throws Exception {
        assertEquals("server and token required",
                page.call("MeamsAlerts", "start", "{}").getJSONObject("error").getString("message"));

        assertTrue(start("secret").getBoolean("success"));
        waitFor(() -> shown("On my way") == 1);
        List<String> all = page.notifications();
        // The strings sent by start fill the ticket title as "Nuevo T24-0153 (alta)" on the jobs
        // channel, while the chat message keeps its English title on the messages channel.
        assertTrue(all.toString(), all.contains(AlertRules.notificationId("1") + " meams_jobs | Nuevo T24-0153 (alta) | Pump 3 leaks"));
        assertTrue(all.toString(), all.contains(AlertRules.notificationId("2") + " meams_messages | Ana | On my way"));
        for (StatusBarNotification s : page.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (s.getId() != AlertRules.notificationId("1")) continue;
            Intent tap = shadowOf(s.getNotification().contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(AlertRules.deepLink("/tickets/153", "ticket_new", "1"), tap.getDataString());
        }
        JSONObject status = data("status");
        assertTrue(status.getBoolean("enabled") && status.getBoolean("running") && status.getBoolean("connected"));
        // 28350 is AlertPollJob's job id, scheduled by start.
        assertEquals(List.of(28350), page.jobs());

        // A second start keeps the worker; nothing is shown again.
        start("secret");
        page.settle(500);
        // An equal count means no event was shown a second time.
        assertEquals(all.size(), page.notifications().size());

        JSONObject stopped = data("stop");
        page.settle(200);
        assertFalse(stopped.getBoolean("enabled"));
        assertTrue(page.jobs().isEmpty());
        assertNull(page.service(AlertService.class));
        // Both English service notice texts contain "Connect", so zero means the ongoing notice
        // went with the service.
        assertEquals(0, shown("Connect"));
        // A stop without forget:false also drops the stored token.
        assertFalse(data("token").has("token"));
    }

    @Test
    public void aRejectedSessionEndsInTheSignedOutNotice() throws Exception {
        start("wrong");
        // The server rejects the "wrong" token, which ends in the signed-out notice, the service
        // stopping and alerts disabled.
        waitFor(() -> shown("Alerts stopped") == 1);
        waitFor(() -> page.service(AlertService.class) == null);
        assertFalse(data("status").getBoolean("enabled"));

        // The server's "auth" event ends a session it had accepted, after the events before it.
        page.activity.getSystemService(NotificationManager.class).cancelAll();
        event("{\"event\":\"auth\"}");
        start("secret");
        waitFor(() -> shown("Alerts stopped") == 1);
        assertEquals(1, shown("On my way"));
        waitFor(() -> page.service(AlertService.class) == null);
        assertFalse(data("status").getBoolean("enabled"));
        // The auth event also leaves no token in the store.
        assertNull(new AlertStore(page.activity).token());
    }

    @Test
    public void theTokenIsRenewedWhileEnabled() throws Exception {
        start("secret");
        waitFor(() -> shown("On my way") == 1);
        // The stored token was stale (never renewed), so the listener renewed it from the server.
        String renewed = data("token").getString("token");
        assertNotEquals("secret", renewed);

        page.call("MeamsAlerts", "updateToken", "{\"token\":\"from-page\"}");
        // updateToken replaces the stored token while alerts are enabled.
        assertEquals("from-page", data("token").getString("token"));

        page.call("MeamsAlerts", "stop", "{\"forget\":false}");
        page.call("MeamsAlerts", "updateToken", "{\"token\":\"ignored\"}");
        // After a stop with forget:false, the token method reports no token and updateToken is
        // ignored, yet the store keeps "from-page".
        assertFalse(data("token").has("token"));
        assertEquals("from-page", new AlertStore(page.activity).token());
    }

    @Test
    public void newStringsRenameTheChannels() throws Exception {
        start("secret");
        waitFor(() -> shown("On my way") == 1);
        page.call("MeamsAlerts", "setStrings", "{\"strings\":{\"ch_jobs\":\"Trabajos\",\"svc_connected\":\"Conectado\"}}");
        waitFor(() -> shown("Conectado") == 1);
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        assertEquals("Trabajos", nm.getNotificationChannel(AlertRules.CH_JOBS).getName().toString());
        // Only the channel named in the new strings is renamed; the urgent one keeps its English
        // default.
        assertEquals("Urgent", nm.getNotificationChannel(AlertRules.CH_URGENT).getName().toString());
        assertTrue(page.call("MeamsAlerts", "refresh", "{}").getBoolean("success"));
    }

    @Test
    public void thePollJobBringsTheListenerBackWhileEnabled() throws Exception {
        start("secret");
        waitFor(() -> shown("On my way") == 1);
        // Stopping the service directly, not through the plugin, leaves alerts enabled, which is
        // what lets the job restart it.
        AlertService.stop(page.activity);
        page.settle(100);
        assertNull(page.service(AlertService.class));

        // onStartJob is called by hand with null params and returns false, as it finishes at once.
        assertFalse(Robolectric.buildService(AlertPollJob.class).create().get().onStartJob(null));
        waitFor(() -> page.service(AlertService.class) != null && AlertService.connected);

        page.call("MeamsAlerts", "stop", "{}");
        page.settle(100);
        // After the plugin's stop alerts are disabled, so the job no longer starts the service.
        Robolectric.buildService(AlertPollJob.class).create().get().onStartJob(null);
        page.settle(100);
        assertNull(page.service(AlertService.class));
    }

    @Test
    public void theStreamReconnectsForNewerEvents() throws Exception {
        start("secret");
        waitFor(() -> shown("On my way") == 1);
        // Takes the text after the last ":" of the address as the port, so the new server listens
        // where the listener reconnects.
        int port = Integer.parseInt(server.address().replaceAll(".*:", ""));
        server.stop();
        waitFor(() -> !AlertService.connected);
        event("{\"id\":3,\"type\":\"recall\",\"title\":\"Recall R-7\",\"body\":\"Stop using pump 3\"}");
        // The server comes back knowing the token it renewed.
        server = new AppServer(port, new AlertStore(page.activity).token(), events, events.getParent(), 100);
        waitFor(() -> shown("Stop using pump 3") == 1);
        assertEquals(1, shown("On my way"));
        // since follows the id of the newest event shown.
        assertEquals(3, new AlertStore(page.activity).since());
    }

    @Test
    public void aServerThatKeepsFailingIsAskedLessAndLessOften() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each stream request is counted and answered with 503 and no body.
        failing.createContext("/api/notifications/stream", x -> { asked.incrementAndGet(); x.sendResponseHeaders(503, -1); x.close(); });
        failing.start();
        try {
            page.call("MeamsAlerts", "start", "{\"server\":\"http://127.0.0.1:" + failing.getAddress().getPort() + "\",\"token\":\"secret\"}");
            // Tries at 0 s, 2 s and 6 s: a third within 5 s would mean the backoff did not grow.
            page.settle(5000);
            assertEquals(2, asked.get());
        } finally {
            failing.stop(0);
        }
    }
}
