/*
 * Filters WebView console output for Logcat before default handling. The four exact startup
 * markers go to the MomentStartup tag, with bootstrap_failed at error level. Other error-level
 * messages are logged without their text, only the sanitized source file name and line number.
 */
package ai.dorlelia.moment

import android.util.Log
import android.webkit.ConsoleMessage
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

class MomentWebChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge) {
    // Forwards startup markers and JavaScript errors to Logcat; error sources
    // are reduced to the asset file name.
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = consoleMessage.message()
        if (message in setOf(
                "[MomentStartup] loading",
                "[MomentStartup] mounted",
                "[MomentStartup] ready",
                "[MomentStartup] bootstrap_failed"
            )
        ) {
            if (message.endsWith("bootstrap_failed")) {
                Log.e("MomentStartup", message)
            } else {
                Log.i("MomentStartup", message)
            }
        } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            val sourceName = consoleMessage.sourceId()
                .substringBefore('?').substringBefore('#').substringAfterLast('/')
                .takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,128}")) } ?: "unknown"
            Log.e(
                "MomentWebView",
                "JavaScript error asset=$sourceName line=${consoleMessage.lineNumber()}"
            )
        }
        // Every message is still passed to the base client, whether or not it was logged here.
        return super.onConsoleMessage(consoleMessage)
    }
}
