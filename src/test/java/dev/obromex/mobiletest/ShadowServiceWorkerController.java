/*
 * Replaces ServiceWorkerController.getInstance with a new controller on each call that ignores the
 * client it is given, so Capacitor can set one at start without failing.
 */
package dev.obromex.mobiletest;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The WebView's service worker controller, which Robolectric leaves out; Capacitor sets a client at start. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object exists; callers receive null.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
