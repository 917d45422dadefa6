/*
 * Hosts the Capacitor web view. It registers four native plugins before the bridge starts.
 * Whenever focus returns or the configuration changes, it asks the window for the highest-refresh
 * display mode at the current resolution. The back gesture goes through web history before the
 * task is sent to the background.
 */
package com.valridex.mobile;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers a request; losing focus leaves the chosen mode alone.
        if (hasFocus) requestHighRefreshRate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A change such as rotation or moving to another display can change the current mode, so
        // the preference is recomputed.
        requestHighRefreshRate();
    }

    private void requestHighRefreshRate() {
        Display display = getWindow().getDecorView().getDisplay();
        // With no display there is nothing to request; the next focus or configuration event tries
        // again.
        if (display == null) return;

        Display.Mode current = display.getMode();
        Display.Mode best = current;
        // Only modes with the current physical size compete, so the resolution never changes. With
        // 1080x2400 at 60 and 120 Hz plus 720x1600 at 144 Hz, the 120 Hz mode wins. A strict
        // comparison keeps the current mode on ties.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                && mode.getPhysicalHeight() == current.getPhysicalHeight()
                && mode.getRefreshRate() > best.getRefreshRate()) {
                best = mode;
            }
        }

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Skipping an unchanged id avoids reapplying the window attributes on every focus gain.
        if (attributes.preferredDisplayModeId == best.getModeId()) return;
        attributes.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(attributes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugin(ValridexSystemBars.class);
        registerPlugin(ValridexAuth.class);
        registerPlugin(ValridexGoogleSignIn.class);
        registerPlugin(ValridexUpdater.class);
        // Also runs before super.onCreate, as the splash screen library requires.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Frame-rate categories exist only from API 35, so older releases skip this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getBridge().getWebView().setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // If there is no page to go back to, the task moves to the background instead of
                // finishing, which keeps the web state.
                if (getBridge() != null && getBridge().getWebView().canGoBack()) {
                    getBridge().getWebView().goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });
    }
}
