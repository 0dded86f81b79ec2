package com.zallezo.meams.field;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app in Robolectric, posts each page message of the
 * file -Dpage=... (one JSON message a line, as the page sends them) to the bridge, and prints
 * each reply and event, the activities the app opens, the notifications it posts and the jobs it
 * has scheduled. After each
 * message it runs the services the app started for -Dsettle=... ms (1500 by default).
 * ${filesDir} and ${cacheDir} in a message stand for the app's folders. -Dcert=... (an X.509 file) is the certificate the installed app is signed with, and
 * -DcanInstall=true lets it install packages.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Page page = new Page();
        // The device's side of app updates: the installed app's signing certificate and whether
        // the user allowed this app to install packages.
        if (System.getProperty("cert") != null) {
            try (InputStream in = new FileInputStream(System.getProperty("cert"))) {
                page.signedWith(CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("canInstall"));
        List<String> plugins = new ArrayList<>();
        for (String id : new String[] { "FieldPerms", "MeamsAlerts", "MeamsStt", "AppUpdate" }) {
            if (page.activity.getBridge().getPlugin(id) != null) plugins.add(id);
        }
        System.out.println("started " + page.activity.getClass().getName() + ", plugins " + plugins
                + ", page " + page.webView.getUrl());
        long settle = Long.getLong("settle", 1500);
        int replies = 0;
        List<String> shown = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            if (line.isBlank()) continue;
            line = line.replace("${filesDir}", page.activity.getFilesDir().getPath())
                    .replace("${cacheDir}", page.activity.getCacheDir().getPath());
            System.out.println("> " + line);
            page.post(line);
            page.settle(settle);
            for (JSONObject r : page.replies(replies)) {
                replies++;
                String what = r.optBoolean("save") ? "event " : "reply ";
                System.out.println("  " + what + r.optString("pluginId") + "." + r.optString("methodName") + ": "
                        + (r.optBoolean("success") ? r.opt("data") != null ? r.opt("data") : "resolved" : "error " + r.opt("error")));
            }
            for (Intent i; (i = shadowOf(page.activity).getNextStartedActivity()) != null; ) {
                System.out.println("  opened " + i.getAction() + " " + i.getDataString());
            }
            List<String> now = page.notifications();
            for (String n : now) if (!shown.contains(n)) System.out.println("  notification " + n);
            shown = now;
            System.out.println("  jobs scheduled: " + page.jobs());
        }
    }
}
