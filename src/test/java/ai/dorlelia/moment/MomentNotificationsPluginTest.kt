package ai.dorlelia.moment

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MomentNotificationsPluginTest {
    // Made on first use, so that a test can turn notifications off before the plugin loads.
    private val page by lazy { Page() }
    private val labels = JSONObject().apply {
        for (key in listOf("title", "message", "settingsMessage", "enable", "openSettings", "later")) put(key, "$key label")
    }

    private fun notifications(enabled: Boolean) = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    ).setNotificationsEnabled(enabled)

    private fun ensure(options: JSONObject = JSONObject().put("labels", labels)) =
        page.send("MomentNotifications", "ensurePermission", options)

    private fun interactive() = ensure(JSONObject().put("labels", labels).put("interactive", true))

    private fun granted(callbackId: String) = page.answer(callbackId).getJSONObject("data").getBoolean("granted")

    private fun rejection(callbackId: String) = page.answer(callbackId).getJSONObject("error").getString("message")

    private fun dialog() = page.await { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }

    private fun AlertDialog.texts() = listOf(
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text, findViewById<TextView>(android.R.id.message)!!.text,
        getButton(BUTTON_POSITIVE).text, getButton(BUTTON_NEGATIVE).text
    ).map { it.toString() }

    /** Shows the guidance and taps "enable": the system is asked for the permission. */
    private fun prompt() = dialog().getButton(BUTTON_POSITIVE).performClick().let {
        page.await { shadowOf(page.activity).lastRequestedPermission }
    }

    @Test
    fun resolvesAtOnceWhenNotificationsAreOn() {
        assertTrue(granted(ensure()))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun rejectsWithoutAllSixLabels() {
        notifications(false)
        assertEquals("Localized notification labels are required", rejection(ensure(JSONObject())))
        assertEquals("Localized notification labels are required", rejection(ensure(JSONObject().put("labels", labels.put("later", " ")))))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun guidanceShowsItsLabelsOneAtATimeAndLaterResolves() {
        notifications(false)
        val call = ensure()
        val dialog = dialog()
        assertEquals(listOf("title label", "message label", "enable label", "later label"), dialog.texts())
        assertEquals("Notification permission guidance is already open", rejection(interactive()))
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        assertFalse(granted(call))
        // Once guided, a call that is not interactive only reports; an interactive one guides again.
        assertFalse(granted(ensure()))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        interactive()
        assertTrue(dialog() !== dialog)
    }

    @Test
    fun enableAsksTheSystemAndResolvesWhenTheUserGrants() {
        notifications(false)
        val call = ensure()
        val request = prompt()
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(page.activity.application).grantPermissions(POST_NOTIFICATIONS)
        notifications(true)
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertTrue(granted(call))
    }

    @Test
    fun afterADenialTheGuidanceOpensTheAppNotificationSettings() {
        notifications(false)
        val denied = ensure()
        val request = prompt()
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertFalse(granted(denied))
        val call = interactive()
        assertEquals(listOf("title label", "settingsMessage label", "openSettings label", "later label"), dialog().texts())
        dialog().getButton(BUTTON_POSITIVE).performClick()
        val settings = page.await {
            shadowOf(page.activity).nextStartedActivityForResult?.intent?.takeIf { it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS }
        }
        assertEquals("ai.dorlelia.moment", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        notifications(true)
        shadowOf(page.activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertTrue(granted(call))
    }

    @Test
    fun permissionGrantedIsRaisedOnceWhenNotificationsTurnedOnWhileAway() {
        notifications(false)
        val listener = page.send("MomentNotifications", "addListener", JSONObject().put("eventName", "permissionGranted"))
        // Plugin calls run in order on one thread: once this is answered, the listener is in.
        page.call("MomentNotifications", "checkPermissions")
        notifications(true)
        // Resumed as the system resumes it, without running what that posts: Capacitor's own
        // resume event follows this one at once.
        fun resume() = page.controller.pause().let {
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(page.activity)
        }
        resume()
        assertTrue(page.answer(listener).getBoolean("success"))
        resume()
        assertTrue(page.quiet(listener))
    }
}
