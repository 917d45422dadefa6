package com.valridex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValridexUpdaterTest {
    private final WebLayer web = new WebLayer();

    @Test
    public void getStateOnAFreshInstallIsIdle() {
        JSONObject answer = web.call("ValridexUpdater", "getState", new JSONObject());
        assertTrue(answer.toString(), answer.optBoolean("success"));
        JSONObject state = answer.optJSONObject("data");
        assertEquals("idle", state.optString("status"));
        assertEquals("1.0.0", state.optString("currentVersion"));
        assertTrue(state.isNull("availableVersion"));
    }
}
