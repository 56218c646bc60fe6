/*
 * Lets MainActivity start under Robolectric. getInstance hands back a stub ServiceWorkerController
 * whose settings are null and which ignores any client set on it, so setup that asks for the
 * controller gets an object instead of failing.
 */
package pk.pelnolia.stockpro;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part: Robolectric has no WebView provider, so it has no ServiceWorkerController. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new stub on every call, with no state kept between calls.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
