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

    private fun answered(callbackId: String) =
        shadowOf(webView).lastEvaluatedJavascript?.takeIf { "\"callbackId\":\"$callbackId\"" in it }

    /** The next answer to [callbackId], a resolve or a reject: `{success, data, error}`. */
    fun answer(callbackId: String): JSONObject {
        val script = await { answered(callbackId) }
        // An empty script marks the answer as read, so that a later one is told apart.
        webView.evaluateJavascript("", null)
        return JSONObject(script.substringAfter('(').substringBeforeLast(')'))
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        answer(send(pluginId, methodName, options))

    /** True when what the main looper holds brings no answer to [callbackId]. */
    fun quiet(callbackId: String): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            if (answered(callbackId) != null) return false
        }
        return true
    }

    /**
     * Runs the main looper a task at a time until [what] is there: plugins answer from their own
     * threads, and a later script may follow an answer at once.
     */
    fun <T : Any> await(what: () -> T?): T {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            what()?.let { return it }
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        throw AssertionError("Nothing came in time")
    }
}
