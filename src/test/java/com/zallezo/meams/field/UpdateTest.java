/*
 * Tests the AppUpdate plugin end to end. APKs are built with aapt and signed with jarsigner using
 * keys keytool makes in a temp folder, served over loopback HTTP by AppServer, then downloaded,
 * checked and handed to the installer through Page. setUp must make both keystores before any apk
 * call and hands the app key's certificate to page.signedWith; an APK signed with other.p12 is
 * expected to fail with "signature". Update files live in the cache folder's updates directory,
 * which stored fills directly so install can be tested without a download.
 */
package com.zallezo.meams.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Path work;
    private AppServer server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        work = Files.createTempDirectory("update");
        // Port 0 lets the system pick a free port, which address() reports; the events path names
        // a file this test never creates, and downloads are served from work, where apk writes its
        // files.
        server = new AppServer(0, "secret", work.resolve("none"), work, 1000);
        page = new Page();
        run("keytool", "-genkeypair", "-keystore", "app.p12", "-storepass", "secret123", "-alias", "k",
                "-keyalg", "RSA", "-dname", "CN=MEAMS", "-validity", "1000");
        run("keytool", "-genkeypair", "-keystore", "other.p12", "-storepass", "secret123", "-alias", "k",
                "-keyalg", "RSA", "-dname", "CN=Other", "-validity", "1000");
        run("keytool", "-exportcert", "-keystore", "app.p12", "-storepass", "secret123", "-alias", "k", "-file", "app.cer");
        try (FileInputStream in = new FileInputStream(work.resolve("app.cer").toFile())) {
            page.signedWith(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    @After
    public void tearDown() { server.stop(); }

    private void run(String... command) throws Exception {
        // stderr is merged into stdout so the tool's whole output becomes the failure message when
        // the exit code is not 0.
        Process p = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    /** An APK made with aapt (with 300 kB of assets) and signed with jarsigner by that key. */
    private File apk(String name, String pkg, int versionCode, String keystore) throws Exception {
        Path dir = Files.createDirectories(work.resolve(name + ".d/assets"));
        byte[] noise = new byte[300_000];
        // Seeding with versionCode gives each version different noise, so every APK in a test has
        // its own SHA-256 and its own name under updates/.
        new Random(versionCode).nextBytes(noise);
        Files.write(dir.resolve("noise"), noise);
        Files.writeString(dir.getParent().resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        // target/framework is resolved from the test's working folder and gives aapt the Android
        // framework to link against.
        run("aapt", "package", "-f", "-M", name + ".d/AndroidManifest.xml", "-A", name + ".d/assets",
                "-I", new File("target/framework").getAbsolutePath(), "-F", name);
        run("jarsigner", "-keystore", keystore, "-storepass", "secret123", name, "k");
        return work.resolve(name).toFile();
    }

    private static String sha256(File f) throws Exception {
        // Lower-case hex, the form that appears in the update file names and paths checked below.
        return VoiceTest.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())));
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("AppUpdate", method, options);
    }

    private static String code(JSONObject reply) throws Exception {
        JSONObject e = reply.getJSONObject("error");
        // Falls back to the message when the error carries no code, so "bad request" and "no such
        // update file" can be compared like codes.
        return e.has("code") ? e.getString("code") : e.getString("message");
    }

    private File updates() { return new File(page.activity.getCacheDir(), "updates"); }

    /** An APK put in updates/ as download leaves it. */
    private String stored(File apk) throws Exception {
        // Named <sha256>.apk in the cache's updates folder, the same name download gives, as the
        // path assertion in the download test shows.
        File dest = new File(updates(), sha256(apk) + ".apk");
        dest.getParentFile().mkdirs();
        // Files.copy without options fails if the name exists, so a test must not store the same
        // APK twice.
        Files.copy(apk.toPath(), dest.toPath());
        page.pump();
        return dest.getPath();
    }

    @Test
    public void downloadChecksTheFileAndInstallOpensTheInstaller() throws Exception {
        JSONObject info = call("info", "{}").getJSONObject("data");
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
        assertFalse(info.getBoolean("canInstall"));

        File update = apk("update.apk", "com.zallezo.meams.field", 2, "app.p12");
        String sha = sha256(update);
        page.post("{\"pluginId\":\"AppUpdate\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"updateProgress\"}}");
        String url = server.address() + "/files/update.apk";
        // A double tap: the second download of the same file starts before the first has ended.
        String second = page.send(Page.message("AppUpdate", "download", "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}"));
        // The upper-case checksum is accepted here, unlike downloadModel, which rejects one as a
        // bad request.
        JSONObject got = call("download", "{\"url\":\"" + url + "\",\"sha256\":\"" + sha.toUpperCase() + "\"}").getJSONObject("data");
        JSONObject other = page.await(second);
        assertTrue(other.toString(), other.getBoolean("success"));
        assertEquals(new File(updates(), sha + ".apk").getPath(), got.getString("path"));
        // With 300,000 bytes of noise the APK is larger than 262,144 bytes, so a progress event
        // with that count is expected.
        assertTrue(page.replies(0).toString().contains("\"got\":262144"));
        // With the server gone the same request must still return the path, so the finished file
        // is reused instead of fetched again.
        server.stop();
        assertEquals(got.getString("path"), call("download", "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}")
                .getJSONObject("data").getString("path"));

        page.pump();
        String install = "{\"path\":\"" + got.getString("path") + "\",\"sha256\":\"" + sha + "\"}";
        assertEquals("permission", code(call("install", install)));
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("info", "{}").getJSONObject("data").getBoolean("canInstall"));
        assertTrue(call("install", install).getBoolean("success"));
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a FileProvider content URI for updates/<sha>.apk with read access
        // granted, not the file path.
        assertEquals("content://com.zallezo.meams.field.fileprovider/updates/" + sha + ".apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        call("openInstallSettings", "{}");
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.zallezo.meams.field", settings.getDataString());

        call("cleanup", "{}");
        assertEquals(0, updates().list().length);
        assertEquals("no such update file", code(call("install", install)));
    }

    @Test
    public void badDownloadsAreRejectedAndLeaveNoFile() throws Exception {
        File update = apk("update.apk", "com.zallezo.meams.field", 2, "app.p12");
        String url = server.address() + "/files/update.apk";
        // "abc" is not a 64-digit checksum, so the request is refused before any download.
        assertEquals("bad request", code(call("download", "{\"url\":\"" + url + "\",\"sha256\":\"abc\"}")));
        // The extra x names a file the server does not have, and its 404 comes back as code http.
        assertEquals("http", code(call("download", "{\"url\":\"" + url + "x\",\"sha256\":\"" + sha256(update) + "\"}")));
        assertEquals("sha_mismatch", code(call("download", "{\"url\":\"" + url + "\",\"sha256\":\"" + "0".repeat(64) + "\"}")));
        // None of the three attempts leaves a file, not even the one that downloaded before its
        // checksum failed.
        assertEquals(0, updates().list().length);
    }

    @Test
    public void installRefusesWhatIsNotANewerBuildOfThisApp() throws Exception {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Version 1 equals the installed version, so it is refused as older; an update must be
        // strictly newer.
        assertEquals("older", code(call("install", "{\"path\":\"" + stored(apk("same.apk", "com.zallezo.meams.field", 1, "app.p12")) + "\"}")));
        assertEquals("package", code(call("install", "{\"path\":\"" + stored(apk("pkg.apk", "com.example.other", 2, "app.p12")) + "\"}")));
        assertEquals("signature", code(call("install", "{\"path\":\"" + stored(apk("key.apk", "com.zallezo.meams.field", 3, "other.p12")) + "\"}")));

        String good = stored(apk("good.apk", "com.zallezo.meams.field", 4, "app.p12"));
        assertEquals("sha_mismatch", code(call("install", "{\"path\":\"" + good + "\",\"sha256\":\"" + "0".repeat(64) + "\"}")));
        assertFalse(new File(good).exists());

        File outside = new File(page.activity.getCacheDir(), "updates2/x.apk");
        outside.getParentFile().mkdirs();
        Files.copy(apk("out.apk", "com.zallezo.meams.field", 5, "app.p12").toPath(), outside.toPath());
        // updates2 shares the updates prefix as a string but is another folder, so its file is
        // refused.
        assertEquals("no such update file", code(call("install", "{\"path\":\"" + outside + "\"}")));
    }
}
