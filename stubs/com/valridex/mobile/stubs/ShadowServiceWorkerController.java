/*
 * Stand-in for the device's WebView service-worker controller. Robolectric has no WebView
 * provider, so ServiceWorkerController.getInstance() throws there; Capacitor's Bridge calls it on
 * start. This controller takes the client that the bridge hands it; no service worker runs here to
 * call it.
 */
package com.valridex.mobile.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Gives null, where Android's controller returns the settings object that applies to
            // service workers.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
