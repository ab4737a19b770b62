package ai.dorlelia.moment

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val bridge = Page().activity.bridge
    private val webView = bridge.webView

    @Test
    fun startHoldsBothPluginsLoadsTheAppAndPutsInTheClients() {
        assertNotNull(bridge.getPlugin("MomentPlatform"))
        assertNotNull(bridge.getPlugin("MomentNotifications"))
        assertEquals("https://localhost", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webViewClient is MomentWebViewClient)
        assertTrue(webView.webChromeClient is MomentWebChromeClient)
    }

    @Test
    fun apiRequestsGoToTheNetworkAndTheRestToTheBundledAssets() {
        fun intercept(url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(
            webView,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
        )
        assertNull(intercept("https://localhost/api"))
        assertNull(intercept("http://localhost/api/items"))
        assertTrue("<title>Moment</title>" in intercept("https://localhost/")!!.data.reader().readText())
        assertNotNull(intercept("https://localhost/apiary"))
    }

    @Test
    fun apiRuleTakesOnlyHttpRequestsUnderApi() {
        assertTrue(useNetworkForApi("https", "/api"))
        assertTrue(useNetworkForApi("http", "/api/"))
        assertTrue(useNetworkForApi("https", "/api/x"))
        assertFalse(useNetworkForApi("https", "/apiary"))
        assertFalse(useNetworkForApi("https", "/"))
        assertFalse(useNetworkForApi("https", null))
        assertFalse(useNetworkForApi("file", "/api"))
    }

    @Test
    fun startupMarkersAndJavaScriptErrorsGoToLogcat() {
        fun console(message: String, source: String, level: MessageLevel) =
            webView.webChromeClient!!.onConsoleMessage(ConsoleMessage(message, source, 7, level))
        // The base client still gets each message: Capacitor's answers true, the WebView's false.
        assertTrue(
            listOf(
                console("[MomentStartup] loading", "https://localhost/", MessageLevel.LOG),
                console("[MomentStartup] bootstrap_failed", "https://localhost/", MessageLevel.LOG),
                console("boom", "https://localhost/assets/app.js?v=1#x", MessageLevel.ERROR),
                console("boom", "unknown source", MessageLevel.ERROR),
                console("hello", "https://localhost/assets/app.js", MessageLevel.LOG)
            ).all { it }
        )
        assertEquals(
            listOf(Log.INFO to "[MomentStartup] loading", Log.ERROR to "[MomentStartup] bootstrap_failed"),
            ShadowLog.getLogsForTag("MomentStartup").map { it.type to it.msg }
        )
        assertEquals(
            listOf(Log.ERROR to "JavaScript error asset=app.js line=7", Log.ERROR to "JavaScript error asset=unknown line=7"),
            ShadowLog.getLogsForTag("MomentWebView").map { it.type to it.msg }
        )
    }
}
