package com.zallezo.meams.field;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Where the background listener keeps what it needs between process restarts:
 *
 *  - which server to connect to,
 *  - the session token to open the stream with,
 *  - and {@code since} - the last event id it has seen - so a reconnect asks only for newer events,
 *
 * plus the enabled flag, liveness timestamps, shown-notification keys and localized strings.
 *
 * The token is encrypted with an AES-GCM key kept in the Android Keystore.
 */
final class AlertStore {
    private static final String PREFS = "meams_alerts";
    private static final String KEY_ALIAS = "meams_alerts_token_key";
    private final SharedPreferences prefs;

    public AlertStore(Context c) {
        // The application context is used so the store holds no Activity or Service.
        prefs = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey key()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                    NoSuchAlgorithmException, NoSuchProviderException,
                    UnrecoverableEntryException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before any lookup.
        ks.load(null);
        // The key is created on first use and reused after. clear() leaves it in the keystore.
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    // ---- token (encrypted; a full session credential) ----

    public void setToken(String t) {
        if (t != null && !t.isEmpty()) {
            // If encryption fails, drop any stored token rather than keep a stale one.
            try {
                // No IV is passed, so the cipher makes one per encryption. It is stored before the
                // ciphertext as "iv:ct", each part Base64 without line breaks.
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, key());
                byte[] ct = c.doFinal(t.getBytes(StandardCharsets.UTF_8));
                prefs.edit().putString("token", Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                        + Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
            } catch (Exception e) {
                prefs.edit().remove("token").apply();
            }
        } else {
            prefs.edit().remove("token").apply();
        }
    }

    public String token() {
        String s = prefs.getString("token", null);
        if (s == null) return null;
        try {
            // Base64 has no ':', so the split yields exactly the IV and the ciphertext.
            String[] p = s.split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag matches the GCM default used when encrypting.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- server + since (plain) ----

    public void setServer(String s) { prefs.edit().putString("server", s).apply(); }
    public String server() { return prefs.getString("server", ""); }

    /** Only ever moves forward. */
    public void setSince(long id) { if (id > since()) prefs.edit().putLong("since", id).apply(); }
    public long since() { return prefs.getLong("since", 0); }

    /** Whether background alerts are enabled. */
    public void setEnabled(boolean on) { prefs.edit().putBoolean("enabled", on).apply(); }
    public boolean enabled() { return prefs.getBoolean("enabled", false); }

    // ---- liveness ----

    public void touch() { prefs.edit().putLong("lastEventAt", System.currentTimeMillis()).apply(); }
    public long lastEventAt() { return prefs.getLong("lastEventAt", 0); }

    /**
     * Record that this notification key has been shown, and report whether that is new.
     *
     * Keeps replayed events from alerting twice. Bounded to the most recent 300 keys.
     */
    public synchronized boolean markShown(String key) {
        final String sep = ",";
        // Keys are held as one comma-separated string, oldest first.
        String stored = prefs.getString("shown", "");
        ArrayDeque<String> keep = new ArrayDeque<>();
        for (String k : stored.split(sep)) {
            if (k.isEmpty()) continue;
            // A repeat returns without rewriting, so its place in the order is unchanged.
            if (k.equals(key)) return false;
            keep.add(k);
        }
        // The new key goes last. Past 300 entries, the oldest are dropped from the head.
        keep.add(key);
        while (keep.size() > 300) keep.poll();
        prefs.edit().putString("shown", TextUtils.join(sep, keep)).apply();
        return true;
    }

    public void setRefreshedAt(long t) { prefs.edit().putLong("refreshedAt", t).apply(); }
    public long refreshedAt() { return prefs.getLong("refreshedAt", 0); }

    public void setStrings(JSONObject o) { if (o != null) prefs.edit().putString("strings", o.toString()).apply(); }

    /** Returns the stored string for the key, or the fallback when it is missing or empty. */
    public String s(String key, String fallback) {
        String v = strings().get(key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public Map<String, String> strings() {
        Map<String, String> m = new HashMap<>();
        try {
            // Unparseable JSON yields an empty map. Non-string values arrive in their string form.
            JSONObject o = new JSONObject(prefs.getString("strings", "{}"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); m.put(k, o.optString(k)); }
        } catch (Exception ignored) {}
        return m;
    }

    /**
     * This removes the token, server, since and enabled flag together.
     */
    public void clear() { prefs.edit().clear().apply(); }
}
