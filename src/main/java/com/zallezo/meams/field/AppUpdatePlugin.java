/*
 * Downloads, verifies and installs a newer build of this same app from the web layer. download
 * streams the APK into cacheDir/updates on a worker thread, hashing it as it goes and sending
 * progress events. It keeps the file as "<sha256>.apk" only when the hash matches. install takes
 * that path, checks it again against the package name, the version code and the signing
 * certificates, and only then hands it to the system installer through a FileProvider URI. info
 * and openInstallSettings let the caller find out about the unknown-sources permission and ask for
 * it, and cleanup empties the directory.
 */
package com.zallezo.meams.field;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app update: download of an APK (with progress), SHA-256 verification,
 * installation through the system installer.
 *
 * Before installing, the APK must be for this same app, with a version code greater than the
 * installed one, and signed with a key of the installed app. If a sha256 is given, it is
 * checked again.
 *
 * The file lives in the app's cache (cacheDir/updates): private, not visible from outside,
 * and no storage permission is needed. The installer is launched from there through a FileProvider.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    private final ExecutorService downloads = Executors.newSingleThreadExecutor();

    /**
     * Creates the directory on demand, so callers never need to check that it exists.
     */
    private File dir() {
        File d = new File(getContext().getCacheDir(), "updates");
        d.mkdirs();
        return d;
    }

    /**
     * Each byte gives two lowercase hex digits, so a 32-byte SHA-256 digest becomes the
     * 64-character form that download checks against.
     */
    private static String hex(byte[] h) {
        StringBuilder s = new StringBuilder();
        for (byte b : h) s.append(String.format("%02x", b));
        return s.toString();
    }

    private long myCode() throws PackageManager.NameNotFoundException {
        PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
        // From API 28 the long version code is used, so the comparison in install covers the full
        // value.
        return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    }

    private int sigFlag() {
        return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /** The signing certificates of a package, whichever API is available. */
    @SuppressWarnings("deprecation")
    private Signature[] signers(PackageInfo pi) {
        if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
            // With several signers it takes the current signers. Otherwise it takes the
            // certificate history, so an APK whose single key has rotated still shares a
            // certificate with the installed app.
            return pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
        }
        return pi.signatures;
    }

    private static String sha256(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            // Reads in 64 KiB blocks so large APKs are hashed without loading them into memory.
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    private void done(final PluginCall call, final File dest, final String sha256) {
        JSObject out = new JSObject();
        out.put("path", dest.getAbsolutePath());
        out.put("sha256", sha256);
        out.put("size", dest.length());
        call.resolve(out);
    }

    // ---------------------------------------------------------- info

    @PluginMethod
    public void info(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject out = new JSObject();
            // myCode repeats the package lookup, with the same fallback below API 28.
            out.put("versionCode", myCode());
            out.put("versionName", pi.versionName);
            // From Android 8 the app can install APKs only if the user has authorized *this* app.
            boolean canInstall = Build.VERSION.SDK_INT < 26
                    || getContext().getPackageManager().canRequestPackageInstalls();
            out.put("canInstall", canInstall);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ----------------------------------------------------- download

    /**
     * Downloads the APK in parameters and verifies its sha256. Progress is
     * notified as "updateProgress" {got, total}. Resolves with {path, sha256, size}: only
     * after the sha256 matches the requested one.
     */
    @PluginMethod
    public void download(final PluginCall call) {
        String url = call.getString("url", "");
        // The hash is lowercased before the check, so an uppercase hex digest is accepted and the
        // file names stay consistent.
        final String wanted = call.getString("sha256", "").toLowerCase();
        if (!wanted.matches("[0-9a-f]{64}") || !(url.startsWith("https://") || url.startsWith("http://"))) {
            call.reject("bad request");
            return;
        }
        // The target is named by its hash, so a matching file already on disk can be reused
        // without downloading it again.
        final File dest = new File(dir(), wanted + ".apk");
        // Network and disk work run on the download thread, one download at a time, and the call is
        // resolved or rejected from that thread. A second call for the same file waits for the
        // first and then reuses its APK.
        downloads.execute(() -> {
            File tmp = new File(dir(), wanted + ".part");
            HttpURLConnection c = null;
            try {
                // If an APK with that hash is already here, it doesn't download it again.
                if (dest.exists() && sha256(dest).equals(wanted)) {
                    done(call, dest, wanted);
                    return;
                }
                // Clears earlier downloads.
                for (File f : dir().listFiles()) f.delete();

                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                c.setInstanceFollowRedirects(true);
                // Redirects are followed first, so the code checked here is that of the final
                // response, and anything other than 200 is rejected.
                int code = c.getResponseCode();
                if (code != 200) {
                    call.reject("download failed: HTTP " + code, "http");
                    return;
                }
                long total = c.getContentLengthLong();
                // When the server gives no length, the caller's "size" value is used if it is a
                // number; otherwise total stays 0 in the progress events.
                if (total <= 0) {
                    Object hinted = call.getData().opt("size");
                    total = hinted instanceof Number ? ((Number) hinted).longValue() : 0L;
                }
                // The 300 MB cap is checked here against the announced size and again on the bytes
                // actually read, since the header may be missing or wrong.
                if (total > 300_000_000L) { call.reject("file too large", "size"); return; }

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long got = 0, lastNotify = 0;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // Each block is written and hashed in the same pass, so the digest is ready
                    // when the stream ends and the file is not read a second time.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        got += n;
                        if (got > 300_000_000L) throw new Exception("file too large");
                        // Progress goes out once more than 256,000 bytes have arrived since the
                        // last event; with full 65,536-byte reads the first comes at 262,144
                        // bytes.
                        if (got - lastNotify > 256_000) {
                            lastNotify = got;
                            JSObject p = new JSObject();
                            p.put("got", got);
                            p.put("total", total);
                            notifyListeners("updateProgress", p);
                        }
                    }
                }
                String actual = hex(md.digest());
                // The .part file is renamed to the final name only after the hash matches, so a
                // "<hash>.apk" file always holds content with that hash at the time it was
                // written.
                if (!actual.equals(wanted)) {
                    tmp.delete();
                    call.reject("sha256 mismatch: the downloaded file is not the published one",
                            "sha_mismatch");
                    return;
                }
                if (!tmp.renameTo(dest)) {
                    tmp.delete();
                    call.reject("could not store the update", "store");
                    return;
                }
                done(call, dest, actual);
            } catch (Exception e) {
                tmp.delete();
                // Any exception, including the size cap thrown inside the loop, lands here; the
                // partial file is removed and the call is rejected with the code "network".
                call.reject("download failed: " + e.getMessage(), "network");
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }

    // ------------------------------------------------------ install

    /**
     * Launches the installer for an APK downloaded by download().
     * Before that it repeats the checks: file inside our cache, same package,
     * version code greater than the installed one, same signing key.
     * The system shows the consent dialog.
     */
    @PluginMethod
    public void install(PluginCall call) {
        try {
            File apk = new File(call.getString("path", ""));
            // The canonical path must lie strictly inside the updates directory. Adding the
            // separator stops a sibling such as ".../updates2/x.apk" from passing the prefix test,
            // and canonicalizing resolves "../" segments.
            if (!apk.exists() || !apk.getCanonicalPath().startsWith(dir().getCanonicalPath() + File.separator)) {
                call.reject("no such update file");
                return;
            }
            // If a sha256 is given, it is re-verified: the file may have been modified since
            // the download.
            String wanted = call.getString("sha256", "");
            // Hash checking is optional here, and a file that fails it is deleted, so a new
            // download is needed.
            if (!wanted.isEmpty() && !sha256(apk).equals(wanted.toLowerCase())) {
                apk.delete();
                call.reject("sha256 mismatch", "sha_mismatch");
                return;
            }

            PackageManager pm = getContext().getPackageManager();
            // The same flag is used for both lookups, so the incoming and installed PackageInfo
            // carry their signatures in the same form.
            PackageInfo incoming = pm.getPackageArchiveInfo(apk.getAbsolutePath(), sigFlag());
            PackageInfo mine = pm.getPackageInfo(getContext().getPackageName(), sigFlag());
            if (incoming == null || !getContext().getPackageName().equals(incoming.packageName)) {
                call.reject("not an update of MEAMS Field", "package");
                return;
            }
            long incomingCode = Build.VERSION.SDK_INT >= 28
                    ? incoming.getLongVersionCode() : incoming.versionCode;
            // An equal version code is refused as well, so the same build is never reinstalled.
            if (incomingCode <= myCode()) {
                call.reject("not newer than the installed app", "older");
                return;
            }
            // Android itself refuses APKs signed with a different key; we check it first
            // to answer with a clear error.
            boolean sharedCertificate = false;
            Signature[] a = signers(incoming), b = signers(mine);
            // One certificate in common is enough; if either side returns no signatures,
            // sharedCertificate stays false and the install is refused.
            if (a != null && b != null) {
                List<Signature> known = Arrays.asList(b);
                for (Signature s : a) if (known.contains(s)) { sharedCertificate = true; break; }
            }
            if (!sharedCertificate) {
                call.reject("signed with another key: it cannot update this app", "signature");
                return;
            }

            // This is checked last, so the caller is only sent to the permission screen for an APK
            // that has already passed every other check.
            if (Build.VERSION.SDK_INT >= 26 && !pm.canRequestPackageInstalls()) {
                // Distinct error code, so the caller can ask for the permission.
                call.reject("install permission needed", "permission");
                return;
            }

            // The authority is the package name plus ".fileprovider", which has to match the
            // provider declared for the app.
            Uri uri = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(i);
            // Resolving only means the installer screen was launched, not that the user approved
            // or that the install finished.
            call.resolve();
        } catch (Exception e) {
            call.reject("install failed: " + e.getMessage(), "install");
        }
    }

    /** Opens the "install from this source" permission screen for our app. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            Intent i;
            if (Build.VERSION.SDK_INT >= 26) {
                i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
            } else {
                // Before API 26 unknown sources is a single device-wide switch, so the general
                // security settings screen is opened.
                i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ------------------------------------------------------ cleanup

    @PluginMethod
    public void cleanup(PluginCall call) {
        // Deletes every file in the updates directory, finished APKs included, so a later install
        // call with an old path is rejected as missing.
        for (File f : dir().listFiles()) f.delete();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // A download under way still ends; the thread stops after it.
        downloads.shutdown();
    }
}
