package com.zallezo.meams.field;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubs.KeyStoreStandIn;

/**
 * The host side of the app under Robolectric, for the tests and the start command: the device
 * setup Robolectric lacks, Android launching MainActivity, the page posting messages to the
 * bridge and reading its replies, and Android running the services the app starts or stops.
 */
public final class Page {
    private static final String REPLY = "window.Capacitor.fromNative(";

    public final MainActivity activity;
    public final WebView webView;
    private final MessageHandler handler;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int callbacks = 0;
    private int starts = 0;
    private int read;
    private final Set<String> archives = new HashSet<>();

    /** What the device has and Robolectric does not: this machine's ABI, a keystore, a WebView. */
    public static void host() {
        ShadowBuild.setSupportedAbis(new String[] {
            System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64" });
        KeyStoreStandIn.install();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Starts the app as the launcher does. */
    public Page() {
        host();
        read = HostShadows.RecordingWebView.SCRIPTS.size();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** A message as the page sends it: {pluginId, methodName, options}. */
    public static String message(String pluginId, String methodName, String options) {
        return "{\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}";
    }

    /** Calls a plugin method as the page does and returns its reply. */
    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return post(message(pluginId, methodName, options));
    }

    /**
     * Posts one message to the bridge and waits for the reply to it; addListener, which answers
     * only with later events, returns null at once.
     */
    public JSONObject post(String message) throws Exception {
        String id = send(message);
        if (message.contains("\"addListener\"")) { pump(); return null; }
        return await(id);
    }

    /** Posts one message to the bridge and returns its callback id, without waiting. */
    public String send(String message) throws Exception {
        JSONObject m = new JSONObject(message);
        m.put("type", "message");
        if (!m.has("callbackId")) m.put("callbackId", "host" + (++callbacks));
        handler.postMessage(m.toString());
        return m.getString("callbackId");
    }

    /** Waits for the reply to the message with that callback id. */
    public JSONObject await(String id) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            for (JSONObject r : replies(0)) {
                if (id.equals(r.optString("callbackId")) && !r.optBoolean("save")) return r;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to " + id);
    }

    /** Every reply and event sent to the page since it started, from the index'th on. */
    public List<JSONObject> replies(int from) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        List<String> scripts = HostShadows.RecordingWebView.SCRIPTS;
        for (String s : scripts.subList(read, scripts.size())) {
            if (s.startsWith(REPLY)) out.add(new JSONObject(s.substring(REPLY.length(), s.length() - 1)));
        }
        return out.subList(Math.min(from, out.size()), out.size());
    }

    /** Runs what is due on the main thread, and the services as Android would. */
    public void pump() {
        readArchives();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            final Intent intent = i;
            services.computeIfAbsent(intent.getComponent().getClassName(),
                    name -> Robolectric.buildService(serviceClass(name), intent).create())
                .withIntent(intent).startCommand(0, ++starts);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        services.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
    }

    /** The certificate the installed app is signed with, as the device's package manager knows it. */
    public void signedWith(Certificate cert) throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
                signingInfo(new Signature[] { new Signature(cert.getEncoded()) });
    }

    private static SigningInfo signingInfo(Signature[] signers) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(signers);
        return info;
    }

    /**
     * Reads each APK in the app's updates/ folder as Android's package parser does. Robolectric's
     * parser reads the manifest but cannot verify signatures (it fails the whole archive), so the
     * v1 (JAR) signature is verified here with the JDK and the archive registered with its signers.
     */
    private void readArchives() {
        File[] apks = new File(activity.getCacheDir(), "updates").listFiles((d, n) -> n.endsWith(".apk"));
        if (apks == null) return;
        PackageManager pm = activity.getPackageManager();
        for (File apk : apks) {
            if (!archives.add(apk.getPath() + apk.lastModified())) continue;
            PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
            if (info == null) continue;
            List<Signature> signers = new ArrayList<>();
            try (JarFile jar = new JarFile(apk, true)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(manifest)) { in.readAllBytes(); }
                if (manifest.getCertificates() != null) {
                    for (Certificate c : manifest.getCertificates()) signers.add(new Signature(c.getEncoded()));
                }
            } catch (Exception notSigned) {
                signers.clear();
            }
            info.signingInfo = signingInfo(signers.toArray(new Signature[0]));
            shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
        }
    }

    /** Pumps for a while, for work that runs on other threads. */
    public void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do { pump(); Thread.sleep(10); } while (System.currentTimeMillis() < end);
        pump();
    }

    /** The running service of that class, or null. */
    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : c.get();
    }

    /** The notifications showing: "id channel | title | text". */
    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            out.add(s.getId() + " " + n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    /** The ids of the jobs scheduled. */
    public List<Integer> jobs() {
        List<Integer> out = new ArrayList<>();
        for (JobInfo j : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) out.add(j.getId());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
