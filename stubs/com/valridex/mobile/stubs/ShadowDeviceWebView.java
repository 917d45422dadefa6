/*
 * Stand-in for the device's installed WebView package. Robolectric's WebView reports none, and
 * Capacitor's Bridge reads its version on start; this shadow reports a current Android System
 * WebView unless a test sets another through ShadowWebView.setCurrentWebViewPackage.
 */
package com.valridex.mobile.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo reported = ShadowWebView.getCurrentWebViewPackage();
        if (reported != null) return reported;
        PackageInfo device = new PackageInfo();
        device.packageName = "com.google.android.webview";
        // A fixed version, where Android reports the version of the WebView provider actually
        // installed.
        device.versionName = "131.0.6778.135";
        return device;
    }
}
