package com.zallezo.meams.field;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugins before super.onCreate().
        registerPlugin(FieldPermsPlugin.class);
        registerPlugin(AlertsPlugin.class);
        registerPlugin(SttPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        // The bridge loads the registered plugins during this call, so every registerPlugin must
        // come before it.
        super.onCreate(savedInstanceState);

        // Replace the bridge's chrome client with SafeChromeClient, which extends it and answers
        // the page's camera, microphone and geolocation permission prompts.
        if (this.bridge != null && this.bridge.getWebView() != null) {
            this.bridge.getWebView().setWebChromeClient(new SafeChromeClient(this.bridge));
        }
    }
}
