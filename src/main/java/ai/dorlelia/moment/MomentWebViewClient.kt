package ai.dorlelia.moment

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

/**
 * Only requests picked by useNetworkForApi bypass the bridge; every other request is handled
 * exactly as BridgeWebViewClient does.
 */
class MomentWebViewClient(bridge: Bridge) : BridgeWebViewClient(bridge) {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Returning null lets the WebView load API requests from the network instead of the bridge
        return if (useNetworkForApi(request.url.scheme, request.url.path)) {
            null
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }
}
