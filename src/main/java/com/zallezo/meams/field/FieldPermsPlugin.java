package com.zallezo.meams.field;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * FieldPermsPlugin — location and battery permission helpers, plus the voice model files.
 *
 * Background location is gated: foreground location first, background second (only after
 * the foreground grant).
 */
@CapacitorPlugin(
  name = "FieldPerms",
  permissions = {
    @Permission(alias = "location",   strings = { Manifest.permission.ACCESS_FINE_LOCATION,
                                                  Manifest.permission.ACCESS_COARSE_LOCATION }),
    @Permission(alias = "background", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION })
  }
)
public class FieldPermsPlugin extends Plugin {

    /** Current state of one alias as the JS layer thinks of it. */
    private String state(String alias) {
        if ("background".equals(alias) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Background location doesn't exist before Android 10 — it's granted with foreground.
            return getPermissionState("location").toString();
        }
        return getPermissionState(alias).toString();
    }

    // Every permission method resolves with this same object, so the JS layer always gets one
    // shape: both alias states, the battery flag, the API level and the manufacturer.
    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("location",   state("location"));
        out.put("background", state("background"));
        // False also when PowerManager is unavailable, so a missing service never sends the user
        // to the exemption prompt.
        out.put("batteryOptimized", isBatteryOptimized());
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("manufacturer", Build.MANUFACTURER);
        call.resolve(out);
    }

    /**
     * Step 1 — ask for while-in-use location.
     */
    @PluginMethod
    public void requestLocation(PluginCall call) {
        // Already granted: resolve at once instead of showing the system dialog again.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            status(call);
            return;
        }
        // The result arrives in afterPerm, which is looked up by this name; renaming that method
        // breaks the callback.
        requestPermissionForAlias("location", call, "afterPerm");
    }

    /**
     * Step 2 — background location. Only requested after step 1 is granted; otherwise the call
     * is rejected with NO_FOREGROUND.
     */
    @PluginMethod
    public void requestBackground(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getPermissionState("background") == PermissionState.GRANTED) {
                status(call);
                return;
            }
            // The background alias is only requested once foreground is granted; otherwise JS gets
            // NO_FOREGROUND and must run step 1 first.
            if (getPermissionState("location") != PermissionState.GRANTED) {
                call.reject("Grant location first", "NO_FOREGROUND");
                return;
            }
            requestPermissionForAlias("background", call, "afterPerm");
            return;
        }
        // Pre-Android-10: a single location grant already includes background.
        status(call);
    }

    // Runs after either dialog closes, whatever the user chose; the outcome is read from the
    // current state, not from the dialog result.
    @PermissionCallback
    private void afterPerm(PluginCall call) {
        status(call);
    }

    /** Whether battery optimization applies to this app. */
    private boolean isBatteryOptimized() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null) return false;
        return !pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    // =================================================================================
    //  Voice model files, stored under filesDir/voice and named by their SHA-256.
    // =================================================================================

    /**
     * Resolves { path, from: "cache"|"network", size }. from:"network" means the file was
     * downloaded by this call.
     */
    @PluginMethod
    public void downloadModel(PluginCall call) {
        // Missing parameters become empty strings, which the check below rejects; an empty token
        // only means no Authorization header is sent. A plain-http address never gets the token.
        final String url    = call.getString("url", "");
        final String token  = call.getString("token", "");
        final String sha256 = call.getString("sha256", "");
        // Lowercase hex only: the hash becomes the file name and is compared against the lowercase
        // digest built below, so uppercase input could never match.
        if (!sha256.matches("[0-9a-f]{64}") || !(url.startsWith("https://") || url.startsWith("http://"))) {
            call.reject("bad request");
            return;
        }

        // A .bin name is only ever produced by the rename after the checksum matched; a
        // zero-length file counts as absent and is fetched again.
        File dest = new File(voiceDir(), sha256 + ".bin");
        if (dest.exists() && dest.length() > 0) {
            JSObject hit = new JSObject();
            hit.put("path", dest.getAbsolutePath());
            hit.put("from", "cache");
            hit.put("size", dest.length());
            call.resolve(hit);
            return;
        }

        // Never block the JS thread on the download. Resolve when it's on disk.
        new Thread(() -> {
            // Bytes go to a .part file so a partial or failed download never takes the .bin name
            // the cache check looks for. Each download thread has its own, so a second download
            // of the same model never writes into or deletes the first one's.
            File tmp = new File(voiceDir(), sha256 + "." + Thread.currentThread().getId() + ".part");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // The read timeout limits each read, not the whole download, so a slow but steady
                // transfer can take longer than 60 s.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                if (!token.isEmpty() && url.startsWith("https://")) conn.setRequestProperty("Authorization", "Bearer " + token);
                int code = conn.getResponseCode();
                // Any other status, including 206 or 304, is a failure.
                if (code != 200) {
                    call.reject("model download failed: HTTP " + code);
                    return;
                }
                // Used only for progress events; 0 tells the listener the size is unknown.
                long total = conn.getContentLengthLong();
                // No Content-Length: fall back to the size the caller passed in, if any.
                if (total <= 0) total = call.getData().optLong("size", 0L);

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long got = 0;
                long lastEmit = 0;
                try (java.io.InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        got += n;
                        // Progress event roughly every 1 MB.
                        if (got - lastEmit > 1_000_000) {
                            lastEmit = got;
                            JSObject p = new JSObject();
                            p.put("got", got);
                            p.put("total", total);
                            notifyListeners("modelProgress", p);
                        }
                    }
                }

                // Verify the checksum before the file is stored as a model.
                StringBuilder hex = new StringBuilder();
                // 32 digest bytes give 64 lowercase hex characters, the same form the request must
                // use.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equals(sha256)) {
                    tmp.delete();
                    call.reject("model checksum mismatch");
                    return;
                }
                // A new model replaces the old one.
                for (File f : voiceDir().listFiles()) {
                    if (f.getName().endsWith(".bin") && !f.equals(dest)) f.delete();
                }
                if (!tmp.renameTo(dest)) {
                    tmp.delete();
                    call.reject("could not store the model");
                    return;
                }
                JSObject res = new JSObject();
                res.put("path", dest.getAbsolutePath());
                res.put("from", "network");
                res.put("size", dest.length());
                call.resolve(res);
            } catch (Exception e) {
                // Any exception removes the partial file so it never lingers in the directory.
                tmp.delete();
                call.reject("model download failed: " + e.getMessage());
            } finally {
                // Runs on every path, including the early returns above.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void modelInfo(PluginCall call) {
        long bytes = 0; int files = 0;
        // Only stored models are counted; a .part file from a running download is excluded.
        for (File f : voiceDir().listFiles()) {
            if (!f.getName().endsWith(".bin")) continue;
            bytes += f.length(); files++;
        }
        JSObject out = new JSObject();
        out.put("files", files);
        out.put("bytes", bytes);
        call.resolve(out);
    }

    @PluginMethod
    public void deleteModels(PluginCall call) {
        // Removes every file in the directory, .part files included.
        for (File f : voiceDir().listFiles()) f.delete();
        call.resolve();
    }

    private File voiceDir() {
        File d = new File(getContext().getFilesDir(), "voice");
        // Created on demand, so callers never see a missing directory.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Open the app's settings page. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null));
        // Needed because the plugin context is not guaranteed to be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    /**
     * Show the native battery-optimization exemption prompt.
     */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            // Fall back to the generic settings list if the direct prompt is unavailable.
            Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
        }
        // Resolves without the user's choice; call status afterwards to read batteryOptimized.
        call.resolve();
    }

    /**
     * Open a link that leaves the app — tel:/geo:/https:/mailto:/google.navigation:.
     *
     * Only allowlisted schemes are launched. Rejects with a reason for anything not on the list,
     * and when no app can handle the link.
     */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url", "");
        boolean allowed = url.startsWith("tel:") || url.startsWith("geo:")
            || url.startsWith("https://") || url.startsWith("mailto:")
            || url.startsWith("google.navigation:");
        if (!allowed) {
            call.reject("Not allowed");
            return;
        }
        try {
            // tel: opens the dialer with the number filled in rather than placing the call.
            Intent intent = new Intent(
                url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("No app can open this link");
        }
    }
}
