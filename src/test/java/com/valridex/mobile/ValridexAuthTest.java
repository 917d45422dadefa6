package com.valridex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValridexAuthTest {
    private static final String API = "https://api.notes.example";
    private final WebLayer web = new WebLayer();

    private JSONObject auth(String method, JSONObject options) {
        return web.call("ValridexAuth", method, options);
    }

    private boolean hasSession() throws Exception {
        JSONObject answer = auth("hasSession", new JSONObject().put("apiURL", API));
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return answer.optJSONObject("data").getBoolean("hasSession");
    }

    @Test
    public void hasSessionFollowsTheSessionCookieAndSignOutClearsIt() throws Exception {
        assertFalse(hasSession());
        CookieManager.getInstance().setCookie(API, "__Secure-better-auth.session_token=abc; Path=/; Secure; HttpOnly");
        assertTrue(hasSession());
        assertTrue(auth("signOut", new JSONObject().put("apiURL", API)).optBoolean("success"));
        assertFalse(hasSession());

        JSONObject other = auth("hasSession", new JSONObject().put("apiURL", "https://other.example"));
        assertEquals("Session hint unavailable for this API", other.optJSONObject("error").optString("message"));
    }
}
