package com.zallezo.meams.field;

import android.Manifest;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;
import com.getcapacitor.util.PermissionHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The one WebChromeClient for this WebView.
 *
 * It asks for the Android permissions behind the page's camera, microphone and geolocation
 * requests, one launcher request at a time (the rest wait in a queue), and answers every
 * PermissionRequest at most once.
 */
public class SafeChromeClient extends BridgeWebChromeClient {

    /**
     * Receives the outcome of one Ask exactly once, since each Ask leaves the queue once.
     */
    public interface Done { void run(boolean granted); }

    /** One outstanding permission group and its resolution. */
    public static final class Ask {
        final String[] perms;
        final Done done;
        public Ask(String[] perms, Done done) { this.perms = perms; this.done = done; }
    }

    private final ArrayDeque<Ask> queue = new ArrayDeque<>();
    /**
     * Non-null while a launcher dialog is showing; next() launches nothing until finish() clears
     * it.
     */
    private Ask inFlight = null;

    /**
     * Every PermissionRequest that has already been settled — answered or cancelled.
     */
    private final Set<PermissionRequest> closed = new HashSet<>();

    private final Bridge bridge;
    private final ActivityResultLauncher<String[]> launcher;

    public SafeChromeClient(Bridge _bridge) {
        super(_bridge);
        bridge = _bridge;
        // Registration throws once the activity is started, which is why this client is built in
        // onCreate.
        launcher = _bridge.getActivity().registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            results -> finish());
    }

    // ---- The page asked for a permission. Gate, ask if needed, answer exactly once. ----

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        ArrayList<String> perms = new ArrayList<>();
        List<String> requested = Arrays.asList(request.getResources());

        if (requested.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            perms.add(Manifest.permission.CAMERA);
        if (requested.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            perms.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            perms.add(Manifest.permission.RECORD_AUDIO);
        }
        // Resources without a runtime permission here are granted as requested.
        if (perms.isEmpty()) {
            // No runtime permission needed: grant.
            answer(request, true);
            return;
        }
        ask(perms.toArray(new String[0]), allow -> answer(request, allow));
    }

    /** Grant or deny a request, at most once; a late answer is logged instead of thrown. */
    private void answer(PermissionRequest request, boolean allow) {
        // add returns false for a request already answered or cancelled.
        if (!closed.add(request)) return; // settled before: nothing left that is ours to answer
        try {
            if (allow) request.grant(request.getResources());
            else request.deny();
        } catch (IllegalStateException e) {
            Logger.warn("SafeChromeClient: permission request already answered");
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Mark it settled so a later answer is skipped.
        closed.add(request);
        super.onPermissionRequestCanceled(request);
    }

    // ---- The page asked for a location. Prompt only while the OS permission is missing. ----

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
        final String[] perms = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        };
        final String[] coarse = { Manifest.permission.ACCESS_COARSE_LOCATION };
        // The callback is invoked at most once.
        final boolean[] answered = { false };
        Done answer = new GeolocationCallback(this, answered, coarse, callback, origin);

        if (has(perms)) { answer.run(true); return; }

        ask(perms, answer);
    }

    /** Answers a geolocation prompt once; on API 31+ a coarse-only grant also allows location. */
    static void onGeolocationPromptAnswered(SafeChromeClient client, boolean[] answered, String[] coarse,
            GeolocationPermissions.Callback callback, String origin, boolean ok) {
        if (answered[0]) return;
        answered[0] = true;
        callback.invoke(origin, ok || (Build.VERSION.SDK_INT >= 31 && client.has(coarse)), false);
    }

    // ---- Shared launcher queue: one permission request at a time. ----

    private void ask(String[] perms, Done done) {
        queue.add(new Ask(perms, done));
        next();
    }

    private void next() {
        // Asks already satisfied, for example by an earlier dialog, are answered without another
        // prompt.
        while (inFlight == null && !queue.isEmpty()) {
            Ask ask = queue.poll();
            if (has(ask.perms)) { safeRun(ask, true); continue; }
            inFlight = ask;
            try {
                launcher.launch(ask.perms);
            } catch (Exception e) {
                // The launch failed: answer as denied and move on.
                Logger.warn("SafeChromeClient: could not ask " + Arrays.toString(ask.perms) + ": " + e.getMessage());
                // Cleared before answering so the loop keeps draining the queue.
                inFlight = null;
                safeRun(ask, false);
            }
        }
    }

    private void finish() {
        // The result map is not read: the OS is asked what is granted now.
        Ask ask = inFlight;
        inFlight = null;
        if (ask != null) {
            // Re-read from the OS, so grants made meanwhile in settings count too.
            safeRun(ask, has(ask.perms));
        }
        next();
    }

    private void safeRun(Ask ask, boolean allow) {
        // An answer that can no longer be delivered is logged and dropped.
        try { ask.done.run(allow); }
        catch (IllegalStateException e) { Logger.warn("SafeChromeClient: answer dropped: " + e.getMessage()); }
    }

    private boolean has(String[] perms) {
        return PermissionHelper.hasPermissions(bridge.getActivity(), perms);
    }
}
