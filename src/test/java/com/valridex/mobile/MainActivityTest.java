/*
 * Launches MainActivity through WebLayer and checks what the activity sets up and how it reacts.
 * It checks the four plugins on the Capacitor bridge and the web view's overscroll mode, how a
 * back press is routed between the web view's history and the task, and which display mode the
 * window asks for once it gains focus. Each test drives the activity through its
 * ActivityController or its OnBackPressedDispatcher and reads the outcome from Robolectric
 * shadows.
 */
package com.valridex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Display;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly launched
     * activity.
     */
    private final WebLayer web = new WebLayer();

    @Test
    public void launchRegistersThePluginsOnTheBridge() {
        for (String plugin : new String[] {"ValridexSystemBars", "ValridexAuth", "ValridexGoogleSignIn", "ValridexUpdater"}) {
            assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
        }
        assertEquals(View.OVER_SCROLL_IF_CONTENT_SCROLLS, web.webView.getOverScrollMode());
    }

    @Test
    public void backGoesBackInHistoryElseMovesTheTaskToTheBack() {
        web.shadow().setCanGoBack(true);
        web.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.shadow().getGoBackInvocations());
        assertFalse(shadowOf(web.activity).isTaskMovedToBack());

        web.shadow().setCanGoBack(false);
        web.activity.getOnBackPressedDispatcher().onBackPressed();
        // The count stays at 1 because the second press, with no history left, must not call
        // goBack.
        assertEquals(1, web.shadow().getGoBackInvocations());
        assertTrue(shadowOf(web.activity).isTaskMovedToBack());
        // Moving the task to the back keeps the activity alive instead of finishing it.
        assertFalse(web.activity.isFinishing());
    }

    @Test
    public void focusRequestsTheHighestRateAtTheCurrentResolution() {
        Display display = web.activity.getWindow().getDecorView().getDisplay();
        Display.Mode current = display.getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Mode 103 has the highest rate but twice the size, and 102 is slower than 101, so only
        // 101 at 120 Hz has both the current resolution and the best rate.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
            new Display.Mode(current.getModeId(), width, height, 60f),
            new Display.Mode(101, width, height, 120f),
            new Display.Mode(102, width, height, 90f),
            new Display.Mode(103, width * 2, height * 2, 144f));

        // The supported modes are set only after launch, so the choice is checked after focus is
        // gained.
        web.controller.windowFocusChanged(true);

        assertEquals(101, web.activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
