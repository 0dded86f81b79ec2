/*
 * Adapts one pending WebView geolocation prompt to SafeChromeClient.Done. It holds the client, the
 * answered and coarse arrays, the WebView callback and the origin. On answer it hands all of them,
 * plus the user's choice, to SafeChromeClient.onGeolocationPromptAnswered.
 */
package com.zallezo.meams.field;

import android.webkit.GeolocationPermissions;

public final class GeolocationCallback implements SafeChromeClient.Done {
    public final SafeChromeClient chromeClient;
    public final boolean[] answered;
    public final String[] coarse;
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeolocationCallback(final SafeChromeClient chromeClient, final boolean[] answered, final String[] coarse, final GeolocationPermissions.Callback callback, final String origin) {
        this.chromeClient = chromeClient;
        this.answered = answered;
        this.coarse = coarse;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void run(boolean granted) {
        SafeChromeClient.onGeolocationPromptAnswered(chromeClient, answered, coarse, callback, origin, granted);
    }
}
