/*
 * Starts the app under Robolectric through Page, checks that the four bridge plugins are
 * registered and that the web view uses SafeChromeClient, then makes one FieldPerms call and
 * expects a successful reply.
 */
package com.zallezo.meams.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithThePluginsAndAnswersThePage() throws Exception {
        Page page = new Page();
        for (String id : new String[] { "FieldPerms", "MeamsAlerts", "MeamsStt", "AppUpdate" }) {
            // The plugin id is the assertion message, so a failure names the missing plugin.
            assertNotNull(id, page.activity.getBridge().getPlugin(id));
        }
        assertTrue(shadowOf(page.webView).getWebChromeClient() instanceof SafeChromeClient);
        JSONObject reply = page.call("FieldPerms", "status", "{}");
        assertTrue(reply.getBoolean("success"));
        assertEquals(35, reply.getJSONObject("data").getInt("sdk"));
    }
}
