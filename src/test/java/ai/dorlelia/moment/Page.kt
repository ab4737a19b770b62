package ai.dorlelia.moment

import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives MainActivity as the web page does: a message to the androidBridge interface that
 * Capacitor puts on the WebView, and the answer read from the JavaScript that Capacitor evaluates.
 */
class Page {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val webView get() = activity.bridge.webView
    private var calls = 0

    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = "page-${++calls}"
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString()
        )
        return callbackId
    }

    /** The next answer to [callbackId], a resolve or a reject: `{success, data, error}`. */
    fun answer(callbackId: String): JSONObject {
        val script = await {
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { "\"callbackId\":\"$callbackId\"" in it }
        }
        // An empty script marks the answer as read, so that a later one is told apart.
        webView.evaluateJavascript("", null)
        return JSONObject(script.substringAfter('(').substringBeforeLast(')'))
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        answer(send(pluginId, methodName, options))

    /** True when nothing has been answered since the last answer was read. */
    fun quiet(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript.isNullOrEmpty()
    }

    /** Runs the main looper until [what] is there: plugins answer from their own threads. */
    fun <T : Any> await(what: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Nothing came in time")
    }
}
