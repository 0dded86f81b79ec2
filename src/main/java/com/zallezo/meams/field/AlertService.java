package com.zallezo.meams.field;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.ServiceCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The background notification listener.
 *
 * A foreground service that holds a Server-Sent Events connection to the server and posts each
 * notification event as it arrives. It reconnects with backoff, wakes early when a network becomes
 * available, and stops when there is no token or the server rejects it.
 */
public class AlertService extends Service {

    /** Id of the foreground service notification. */
    private static final int SERVICE_NOTICE_ID = 28351;

    private volatile boolean stop = false;
    /**
     * This is kept so onDestroy can disconnect the stream and unblock the worker's read.
     */
    private volatile HttpURLConnection current;
    /** When set, goForeground posts this service's own notice instead of reusing the duty notice. */
    private boolean reclaim = false;
    private final Object sleeper = new Object();
    // Ends a pending pause() early.
    private void wake() { synchronized (sleeper) { sleeper.notifyAll(); } }
    private AlertStore st;
    private Thread worker;
    private ConnectivityManager.NetworkCallback netCb;
    private void watchNetwork() {
        if (netCb != null) return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { wakeUp(AlertService.this); }
        };
        try { cm.registerDefaultNetworkCallback(netCb); }
        catch (Exception e) { netCb = null; }
    }

    /** Stream status, readable from elsewhere in the app. Best-effort. */
    static volatile boolean running,connected;
    static volatile long lastConnectAt;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Goes foreground, then starts the worker if alerts are enabled and a token and server are
     * stored; otherwise stops again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        st = new AlertStore(this);
        // Without channels the notification below would be posted to a channel that does not exist.
        AlertNotifier.channels(this, st);
        // A "reclaim" start replaces the duty notice with this service's own.
        reclaim = intent != null && intent.getBooleanExtra("reclaim", false);

        try {
            // This runs before the enabled and token checks, because a service started with
            // startForegroundService must still go foreground even when it stops right away.
            goForeground();
        } catch (Exception e) {
            // The platform can refuse a foreground start; stop instead of crashing.
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!st.enabled() || st.token() == null || st.server().isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated starts keep a live worker. stop is reset only when a new worker is created, so
        // one worker never runs twice.
        if (worker == null || !worker.isAlive()) {
            stop = false;
            running = true;
            worker = new Thread(this::loop, "meams-alerts");
            worker.start();
            watchNetwork();  // reconnect at the moment a network appears, not at the next backoff tick
        }
        AlertPollJob.schedule(this);
        return START_STICKY;
    }

    private void goForeground() {
        Notification n = reclaim ? null : dutyNotice();
        if (n == null) n = AlertNotifier.serviceNotification(this, st, connected);
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(this, SERVICE_NOTICE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(SERVICE_NOTICE_ID, n);
        }
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /** The system is ending this foreground service; stop right away. */
    @Override public void onTimeout(int startId, int fgsType) { stopSelf(); }

    @Override
    public void onDestroy() {
        // stop is set before disconnecting and waking, so the unblocked worker exits instead of
        // reconnecting.
        stop = true;
        running = false;
        connected = false;
        // current is read once here, since the worker clears it in its finally block.
        HttpURLConnection c = current;
        // Close the stream off the main thread so a stalled close cannot hold up teardown.
        if (c != null) new Thread(() -> {
            try { c.disconnect(); } catch (Exception ignored) {}
        }).start();
        wake();
        if (netCb != null) {
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    // ---- the worker: connect, dispatch, reconnect ---------------------------

    private void loop() {
        // The backoff runs 2s, 4s, 8s, 16s, 32s, then 60s for every later failure.
        long backoff = 2000;
        while (!stop) {
            AlertNotifier.maybeRefresh(st);
            String token = st.token();          // a read, never cached
            if (token == null) break;           // logged out -> we are done

            int result = stream(st.server(), token);
            // A stop during stream() ends the loop without a pause, and without posting the notice
            // again after the service has gone.
            if (stop) break;
            connected = false;
            updateNotification();

            // A 401 response and an "auth" event (-401) are handled alike, as a rejected session.
            if (result == 401 || result == -401) {
                // Rejected session. Delete local bearer material and the desired state, then stop.
                AlertNotifier.signedOut(this, st);
                st.setToken(null);
                st.setEnabled(false);
                break;
            }
            // Reset the backoff when this attempt's stream ended and the last connection was made
            // over a minute ago; an error status or a transport failure keeps it growing.
            if (System.currentTimeMillis() - lastConnectAt > 60_000 && result == 1) backoff = 2000;
            pause(backoff);
            backoff = Math.min(backoff * 2, 60_000);
        }
        running = false;
        connected = false;
        stopSelf();
    }

    /**
     * One blocking stream until it ends. Returns the HTTP status when it is not 200, -401 on an
     * "auth" event, 1 when the stream ended or timed out, and 0 on any other failure.
     */
    private int stream(String server, String token) {
        HttpURLConnection c = null;
        // since asks only for events after the last stored id. At 0 nothing has been seen, so the
        // parameter is omitted.
        String path = "/api/notifications/stream" + (st.since() > 0 ? ("?since=" + st.since()) : "");
        try {
            c = (HttpURLConnection) new URL(server + path).openConnection();
            current = c;
            c.setConnectTimeout(15_000);
            // Any line, heartbeats included, restarts the 80s read timeout. A stream silent for
            // longer throws SocketTimeoutException and reconnects.
            c.setReadTimeout(80_000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Accept", "text/event-stream");
            c.setRequestProperty("User-Agent", "MEAMS-Field-Alerts/1");
            int code = c.getResponseCode();
            if (code != 200) return code;

            // connected and lastConnectAt are set only after a 200.
            connected = true;
            lastConnectAt = System.currentTimeMillis();
            st.touch();
            updateNotification();

            AlertRules.Sse sse = new AlertRules.Sse();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                int beats = 0;   // re-check the drawn notifications on a cadence, not on every heartbeat
                while (!stop && (line = r.readLine()) != null) {
                    if (stop) break;
                    if (sse.line(line)) {
                        st.touch();
                        if ("notification".equals(sse.event)) {
                            // Keep the CPU awake while the alert is posted.
                            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "meams:alert");
                            // The 10s timeout releases the lock even if post() never returns.
                            wl.acquire(10_000);
                            try {
                                AlertNotifier.post(this, st, new JSONObject(sse.data));
                            } catch (Exception ignored) {
                                // A malformed event must never kill the connection.
                            } finally {
                                if (wl.isHeld()) wl.release();
                            }
                        } else if ("auth".equals(sse.event)) {
                            // The server reports the session as no longer valid.
                            return -401;
                        }
                    } else if (sse.heartbeat) {
                        st.touch();
                        // This runs on every fourth heartbeat.
                        if (++beats % 4 == 0) {
                            ensureNotification();
                            AlertNotifier.maybeRefresh(st);
                        }
                    }
                }
            }
            return 1;     // the stream ended or we were stopped - reconnect now
        } catch (SocketTimeoutException se) {
            return 1;     // dead, retry now
        } catch (Exception e) {
            // A transport failure (0) keeps the backoff growing; 1 lets the loop reset it.
            return 0;
        } finally {
            // This also runs on the early returns, so a non-200 or auth response still releases
            // the connection.
            if (c != null) c.disconnect();
            current = null;
        }
    }

    /** Repost this service's notice, unless a duty notice holds the same id. */
    private void updateNotification() {
        // Posting here would overwrite the duty notice, which shares SERVICE_NOTICE_ID.
        if (dutyNotice() != null) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(SERVICE_NOTICE_ID, AlertNotifier.serviceNotification(this, st, connected));
        } catch (Exception ignored) {}
    }

    /** Bring the foreground notice back if nothing with its id is showing. */
    private void ensureNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // If the foreground notice was removed, goForeground posts it again under SERVICE_NOTICE_ID.
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            if (s.getId() == SERVICE_NOTICE_ID) return;
        }
        goForeground();
    }

    /**
     * A notification showing under this service's id but on another channel than the service
     * channel (the duty notice). While it is present, it is used instead of this service's own notice.
     */
    private Notification dutyNotice() {
        // Before API 26 there are no channels, so a duty notice cannot be told apart from this
        // service's own.
        if (Build.VERSION.SDK_INT < 26) return null;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            if (s.getId() != SERVICE_NOTICE_ID) continue;
            Notification n = s.getNotification();
            if (!AlertRules.CH_SERVICE.equals(n.getChannelId())) return n;
        }
        return null;
    }

    /** Sleep for a backoff, cut short by {@link #wake()} (for example when a network becomes available). */
    private void pause(long ms) {
        // An early return, from wake() or otherwise, only shortens the backoff.
        synchronized (sleeper) { try { sleeper.wait(ms); } catch (InterruptedException ignored) {} }
    }

    // ---- control ------------------------------------------------------------

    /** Start it. Safe to call repeatedly - a running worker is kept. */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, AlertService.class);
        if (Build.VERSION.SDK_INT >= 26) AndroidCompat.startForegroundService(ctx, i);
        else ctx.startService(i);
    }

    /** If running, restart it so it posts its own foreground notice again. */
    public static void refresh(Context ctx) {
        // Without this check, refresh would start a stopped service.
        if (!running) return;
        Intent i = new Intent(ctx, AlertService.class).putExtra("reclaim", true);
        if (Build.VERSION.SDK_INT >= 26) AndroidCompat.startForegroundService(ctx, i);
        else ctx.startService(i);
    }

    public static void runLoop(AlertService s) { s.loop(); }
    public static void wakeUp(AlertService s) { s.wake(); }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, AlertService.class));
    }
}
