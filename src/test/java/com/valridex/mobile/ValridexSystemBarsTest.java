/*
 * Calls the ValridexSystemBars plugin through WebLayer and reads the results from the activity's
 * window. getAppInfo returns the manifest's version name and code, setAppearance paints the decor
 * view and sets the insets controller's icon appearance, and a color the plugin cannot parse
 * leaves the window as it was and returns an error.
 */
package com.valridex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValridexSystemBarsTest {
    private final WebLayer web = new WebLayer();

    @Test
    public void getAppInfoReadsTheManifestVersion() {
        JSONObject answer = web.call("ValridexSystemBars", "getAppInfo", new JSONObject());
        assertTrue(answer.toString(), answer.optBoolean("success"));
        // Both the version name and the version code come back as strings.
        assertEquals("1.0.0", answer.optJSONObject("data").optString("version"));
        assertEquals("1", answer.optJSONObject("data").optString("build"));
    }

    @Test
    public void setAppearancePaintsTheBarsAndTurnsLightIconsOff() throws Exception {
        JSONObject answer = web.call("ValridexSystemBars", "setAppearance", new JSONObject().put("color", "#123456").put("dark", true));
        assertTrue(answer.toString(), answer.optBoolean("success"));
        Window window = web.activity.getWindow();
        // Targeting SDK 35, the window is edge to edge: the bars stay transparent over the decor view.
        assertEquals(0xFF123456, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // dark true turns the light-bar appearance off, which gives light icons for the dark
        // color.
        assertFalse(controller.isAppearanceLightStatusBars());
        assertFalse(controller.isAppearanceLightNavigationBars());
    }

    @Test
    public void setAppearanceRejectsAnEmptyOrBadColorAndLeavesTheWindow() throws Exception {
        Drawable background = web.activity.getWindow().getDecorView().getBackground();
        // An empty string and a five-digit hex value must both fail.
        for (String color : new String[] {"", "#12345"}) {
            JSONObject answer = web.call("ValridexSystemBars", "setAppearance", new JSONObject().put("color", color).put("dark", true));
            assertFalse(answer.toString(), answer.optBoolean("success"));
            assertEquals("Invalid system bar color", answer.optJSONObject("error").optString("message"));
        }
        // The very same Drawable is still there, so a bad color is refused before the window is
        // touched.
        assertSame(background, web.activity.getWindow().getDecorView().getBackground());
    }
}
