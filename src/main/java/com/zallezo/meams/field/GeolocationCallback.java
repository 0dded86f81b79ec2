package com.zallezo.meams.field;

import android.webkit.GeolocationPermissions;

/**
 * Holds the prompt's arguments so the answer can be forwarded once the prompt completes.
 */
public final class GeolocationCallback implements SafeChromeClient.Done {
    public final SafeChromeClient chromeClient;
    public final boolean[] granted;
    public final String[] permissions;
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeolocationCallback(final SafeChromeClient chromeClient, final boolean[] granted, final String[] permissions, final GeolocationPermissions.Callback callback, final String origin) {
        this.chromeClient = chromeClient;
        this.granted = granted;
        this.permissions = permissions;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void run(boolean retry) {
        SafeChromeClient.onGeolocationPromptAnswered(chromeClient, granted, permissions, callback, origin, retry);
    }
}
