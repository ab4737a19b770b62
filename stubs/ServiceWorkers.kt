// Host stand-in, not the app's code: a phone has a WebView provider, Robolectric has none. This
// shadow gives Capacitor's Bridge the service worker controller that the provider would give it.
package stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("No service worker settings under Robolectric")

            // No service worker runs under Robolectric, so the client is never asked.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
