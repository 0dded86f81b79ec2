/*
 * Drives the FieldPerms plugin and the web view's SafeChromeClient in Robolectric while playing
 * the user's part in Android permission dialogs. Each test gets a fresh Page from setUp.
 * answerDialog waits for the activity's pending request, grants the chosen permissions on the
 * shadow application and dispatches the result the way the platform does. The PermissionRequest
 * stubs made by request log each grant or deny in answers, so the chrome client test can check
 * both what was answered and in what order.
 */
package com.zallezo.meams.field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PermsTest {
    private Page page;
    /**
     * Filled by the stubs made in request, in call order, as "<name> granted" or "<name> denied".
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * The last request answerDialog handled; a new request must differ from it before it is
     * answered, so one dialog is not answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Before
    public void setUp() { page = new Page(); }

    /** The user answers the system dialog showing now: allows the permissions given, denies the rest. */
    private String[] answerDialog(String... allow) throws Exception {
        ShadowActivity.PermissionsRequest r;
        // Waits until the request is out: recorded, and marked in progress by the activity at the end of requestPermissions.
        for (int i = 0; ((r = shadowOf(page.activity).getLastRequestedPermission()) == answered
                || !ReflectionHelpers.<Boolean>getField(page.activity, "mHasCurrentPermissionsRequest")) && i < 500; i++) page.settle(10);
        // The wait gives up after 500 rounds of page.settle(10) and then goes on with whatever
        // request was last recorded.
        answered = r;
        // Granting on the shadow application makes later permission checks see the allowed names
        // as held; those left out stay denied.
        shadowOf(page.activity.getApplication()).grantPermissions(allow);
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // One result per requested permission, in request order, granted only for names passed
            // in allow, so answerDialog() with no arguments denies the whole dialog.
            results[i] = List.of(allow).contains(r.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivered as Android delivers it, which also ends the activity's request in progress.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchRequestPermissionsResult is not public, so it is called by reflection on
        // Activity with the request's own code.
        ReflectionHelpers.callInstanceMethod(Activity.class, page.activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, r.requestCode), ClassParameter.from(Intent.class, data));
        // Lets the posted work run before the caller checks replies or answers.
        page.pump();
        return r.requestedPermissions;
    }

    /**
     * A PermissionRequest from localhost asking for the given resources; grant and deny only
     * append to answers, tagged with name.
     */
    private PermissionRequest request(String name, String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] r) { answers.add(name + " granted"); }
            @Override public void deny() { answers.add(name + " denied"); }
        };
    }

    /**
     * Makes a FieldPerms call that must fail and returns its message, followed by the error code
     * when the reply has one, e.g. "Grant location first NO_FOREGROUND".
     */
    private String error(String method, String options) throws Exception {
        JSONObject e = page.call("FieldPerms", method, options).getJSONObject("error");
        return e.getString("message") + (e.has("code") ? " " + e.getString("code") : "");
    }

    @Test
    public void locationIsAskedInTwoSteps() throws Exception {
        assertEquals("Grant location first NO_FOREGROUND", error("requestBackground", "{}"));

        String id = page.send(Page.message("FieldPerms", "requestLocation", "{}"));
        answerDialog(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject status = page.await(id).getJSONObject("data");
        assertEquals("granted", status.getString("location"));
        assertEquals("prompt", status.getString("background"));

        id = page.send(Page.message("FieldPerms", "requestBackground", "{}"));
        // The second step asks only for background location, and answering with nothing allowed
        // denies it.
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, answerDialog());
        assertEquals("denied", page.await(id).getJSONObject("data").getString("background"));
    }

    @Test
    public void systemScreensAndOutsideLinksOpen() throws Exception {
        // Each of these intents lands in the shadow activity's started list and is read back one
        // at a time with getNextStartedActivity.
        page.call("FieldPerms", "openAppSettings", "{}");
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zallezo.meams.field", settings.getDataString());

        page.call("FieldPerms", "requestBatteryExemption", "{}");
        Intent prompt = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:com.zallezo.meams.field", prompt.getDataString());

        page.call("FieldPerms", "openExternal", "{\"url\":\"tel:+15551234\"}");
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234", dial.getDataString());
        page.call("FieldPerms", "openExternal", "{\"url\":\"geo:0,0?q=pump\"}");
        assertEquals(Intent.ACTION_VIEW, shadowOf(page.activity).getNextStartedActivity().getAction());
        assertEquals("Not allowed", error("openExternal", "{\"url\":\"ftp://example.com/x\"}"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        // Where nothing handles an intent: the link rejects, the battery prompt falls back to the list.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves; nothing here resolves https, so the call is expected to reject
        // with this message.
        assertEquals("No app can open this link", error("openExternal", "{\"url\":\"https://example.com\"}"));
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "BatterySettings";
        // Only the general battery optimisation list resolves, so the exemption prompt, which
        // resolves to nothing, gives way to it.
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        page.call("FieldPerms", "requestBatteryExemption", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theChromeClientAsksOneDialogAtATimeAndAnswersOnce() throws Exception {
        SafeChromeClient client = (SafeChromeClient) shadowOf(page.webView).getWebChromeClient();
        client.onPermissionRequest(request("drm", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        client.onPermissionRequest(request("camera", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        PermissionRequest mic = request("mic", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(mic);
        PermissionRequest cancelled = request("cancelled", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(cancelled);
        client.onPermissionRequestCanceled(cancelled);
        // Protected media is granted at once with no dialog; the camera and microphone requests
        // are still unanswered.
        assertEquals(List.of("drm granted"), answers);

        // The camera dialog shows first; the microphone waits for it.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, answerDialog(Manifest.permission.CAMERA));
        // The microphone dialog asks for MODIFY_AUDIO_SETTINGS and RECORD_AUDIO; with none
        // allowed, the mic request is denied.
        assertArrayEquals(new String[] { Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO }, answerDialog());
        // The cancelled request's camera is granted by now: it is skipped, not answered; nor is a
        // request the page repeats after its answer.
        client.onPermissionRequest(mic);
        // Denies whatever is pending once more; the list below still holds the mic answer only
        // once.
        answerDialog();
        assertEquals(List.of("drm granted", "camera granted", "mic denied"), answers);

        List<Boolean> allowed = new ArrayList<>();
        client.onGeolocationPermissionsShowPrompt("https://localhost", (origin, allow, retain) -> allowed.add(allow));
        // Coarse location alone is enough for the page's geolocation prompt to be allowed.
        answerDialog(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(List.of(true), allowed);
    }
}
