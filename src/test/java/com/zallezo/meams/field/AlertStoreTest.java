/*
 * Checks the persisted state of the alert listener on a Robolectric application: the bounded set
 * of shown event ids, the forward-only since cursor, string fallbacks and the stored token.
 */
package com.zallezo.meams.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertStoreTest {
    private final AlertStore st = new AlertStore(RuntimeEnvironment.getApplication());

    @Test
    public void shownKeysRepeatOnceAndKeepTheLatest300() {
        assertTrue(st.markShown("a"));
        assertFalse(st.markShown("a"));
        // 300 newer keys push "a" out of the remembered set, so it counts as new again while the
        // latest, k299, is still known.
        for (int i = 0; i < 300; i++) st.markShown("k" + i);
        assertTrue(st.markShown("a"));
        assertFalse(st.markShown("k299"));
    }

    @Test
    public void sinceOnlyMovesForwardAndStringsFallBack() throws Exception {
        st.setSince(7);
        st.setSince(3);
        assertEquals(7, st.since());
        st.setStrings(new JSONObject("{\"a\":\"x\",\"b\":\"\"}"));
        assertEquals("x", st.s("a", "f"));
        assertEquals("f", st.s("b", "f"));
    }

    @Test
    public void theTokenIsStoredEncryptedAndClearedWithNothing() {
        // Page.host installs the keystore Robolectric lacks, which must be in place before a token
        // is stored; an empty token then clears it.
        Page.host();
        st.setToken("secret");
        assertEquals("secret", st.token());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("meams_alerts", 0)
                .getString("token", "").contains("secret"));
        st.setToken("");
        assertNull(st.token());
    }
}
