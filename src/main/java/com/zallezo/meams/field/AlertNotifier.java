package com.zallezo.meams.field;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The notifications of the background listener: its channels, the service's own notice, one
 * notification per server event, the signed-out notice, and the renewal of the stored token.
 *
 * Texts come from the localized strings the page stored (AlertStore.s), with English fallbacks.
 */
final class AlertNotifier {
    private AlertNotifier() {}

    /** Id of the signed-out notice. */
    private static final int SIGNED_OUT_ID = 28352;
    /** A token older than this is renewed from the server. */
    private static final long REFRESH_MS = 12 * 60 * 60 * 1000L;

    /** Creates (or renames) the five channels; creating a channel again keeps the user's settings. */
    static void channels(Context c, AlertStore st) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel urgent = AndroidCompat.createChannel(AlertRules.CH_URGENT, st.s("ch_urgent", "Urgent"));
        AndroidCompat.enableLights(urgent);
        AndroidCompat.enableVibration(urgent);
        NotificationChannel service = AndroidCompat.createServiceChannel(st.s("ch_service", "Server connection"));
        AndroidCompat.hideBadge(service);
        c.getSystemService(NotificationManager.class).createNotificationChannels(Arrays.asList(
                urgent,
                AndroidCompat.createChannel(AlertRules.CH_JOBS, st.s("ch_jobs", "Jobs")),
                AndroidCompat.createChannel(AlertRules.CH_MESSAGES, st.s("ch_messages", "Messages")),
                service,
                AndroidCompat.createChannel(AlertRules.CH_OTHER, st.s("ch_other", "Other"))));
    }

    /** The service's ongoing notice; tapping it opens the app. */
    static Notification serviceNotification(Context c, AlertStore st, boolean connected) {
        return new NotificationCompat.Builder(c, AlertRules.CH_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_meams)
                .setContentTitle(st.s("svc_title", "MEAMS Field alerts"))
                .setContentText(connected ? st.s("svc_connected", "Connected: waiting for alerts")
                        : st.s("svc_connecting", "Connecting to the server…"))
                .setOngoing(true)
                .setContentIntent(open(c, AlertRules.deepLink("/", "", ""), 0))
                .build();
    }

    /**
     * One "notification" event: {id, type, title, body, link, priority}. The id advances since and
     * names the notification, so a replayed event is shown once and never twice.
     */
    static void post(Context c, AlertStore st, JSONObject ev) {
        String id = ev.optString("id");
        st.setSince(ev.optLong("id"));
        if (!st.markShown(id)) return;
        String type = ev.optString("type");
        String title = ev.optString("title");
        String priority = AlertRules.priorityOf(type, title, ev.optString("priority"));
        int nid = AlertRules.notificationId(id);
        Notification n = new NotificationCompat.Builder(c, AlertRules.channelFor(type, priority))
                .setSmallIcon(R.drawable.ic_stat_meams)
                .setContentTitle(AlertRules.localTitle(type, title, st.strings()))
                .setContentText(AlertRules.localBody(type, title, ev.optString("body")))
                .setAutoCancel(true)
                .setContentIntent(open(c, AlertRules.deepLink(ev.optString("link", null), type, id), nid))
                .build();
        c.getSystemService(NotificationManager.class).notify(nid, n);
    }

    /** Tells the user that alerts stopped because the server rejected the session. */
    static void signedOut(Context c, AlertStore st) {
        Notification n = new NotificationCompat.Builder(c, AlertRules.CH_OTHER)
                .setSmallIcon(R.drawable.ic_stat_meams)
                .setContentTitle(st.s("signed_out_title", "Alerts stopped"))
                .setContentText(st.s("signed_out_body", "Your session ended. Sign in again to get alerts."))
                .setAutoCancel(true)
                .setContentIntent(open(c, AlertRules.deepLink("/", "", ""), SIGNED_OUT_ID))
                .build();
        c.getSystemService(NotificationManager.class).notify(SIGNED_OUT_ID, n);
    }

    /**
     * Renews the stored token from the server once it is older than REFRESH_MS. Any failure
     * leaves the token and its time as they were, and the next call tries again.
     */
    static void maybeRefresh(AlertStore st) {
        String token = st.token();
        if (token == null || System.currentTimeMillis() - st.refreshedAt() < REFRESH_MS) return;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(st.server() + "/api/auth/refresh").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            if (c.getResponseCode() != 200) return;
            StringBuilder body = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) body.append(line);
            }
            String fresh = new JSONObject(body.toString()).optString("token");
            if (fresh.isEmpty()) return;
            st.setToken(fresh);
            st.setRefreshedAt(System.currentTimeMillis());
        } catch (Exception ignored) {
            // Unreachable server or a bad answer: keep the current token.
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Opens the app on a deep link (meamsfield://open?...). */
    private static PendingIntent open(Context c, String link, int requestCode) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link), c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
