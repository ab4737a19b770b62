package ai.dorlelia.moment

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command, not a test: launches MainActivity under Robolectric (Android's host here)
 * through create, start and resume, and prints what started.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val bridge = Page().activity.bridge
        println("Loaded: ${bridge.webView.url}")
        println("Plugins: ${listOf("MomentPlatform", "MomentNotifications").filter { bridge.getPlugin(it) != null }}")
        println("WebViewClient: ${bridge.webView.webViewClient.javaClass.name}")
        println("WebChromeClient: ${bridge.webView.webChromeClient?.javaClass?.name}")
    }
}
