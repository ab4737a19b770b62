/*
 * Starts the Capacitor bridge activity with the two Moment plugins registered, then replaces the
 * bridge's WebView and Chrome clients with the Moment versions.
 */
package ai.dorlelia.moment

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Native plugins are registered explicitly, before the bridge is created.
        registerPlugin(MomentPlatformPlugin::class.java)
        registerPlugin(MomentNotificationsPlugin::class.java)
        super.onCreate(savedInstanceState)
        // Must follow super.onCreate, because the bridge and its WebView exist only after that
        // call.
        bridge.webViewClient = MomentWebViewClient(bridge)
        bridge.webView.webChromeClient = MomentWebChromeClient(bridge)
    }
}
