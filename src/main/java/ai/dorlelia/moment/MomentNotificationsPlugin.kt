/*
 * Gives the web layer one method that makes sure notifications are allowed, showing a localized
 * guidance dialog that either requests the Android 13 runtime permission or opens the app's
 * notification settings. Each outcome resolves the call with the current system state, not with
 * the user's button choice. A cached enabled flag is re-read on resume and after each result, and
 * a "permissionGranted" event fires when it turns from off to on. A "guided" flag in shared
 * preferences lets non-interactive calls skip the dialog once it has been shown.
 */
package ai.dorlelia.moment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

@CapacitorPlugin(
    name = "MomentNotifications",
    permissions = [Permission(
        alias = "notifications",
        strings = [Manifest.permission.POST_NOTIFICATIONS]
    )]
)
class MomentNotificationsPlugin : Plugin() {
    /**
     * Set only while a guidance dialog exists; it blocks overlapping calls and is cleared by the
     * dialog's dismiss listener or on destroy.
     */
    private var dialog: AlertDialog? = null
    /**
     * Seeded in load, so the first refresh fires an event only on a real change from disabled to
     * enabled.
     */
    private var notificationsEnabled = false

    override fun load() {
        notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Example: cached false and system true emits permissionGranted (kept for listeners added
     * later) and stores true; true then true emits nothing.
     */
    private fun refreshPermission(): Boolean {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (enabled && !notificationsEnabled) notifyListeners("permissionGranted", JSObject(), true)
        notificationsEnabled = enabled
        return enabled
    }

    override fun handleOnResume() {
        super.handleOnResume()
        refreshPermission()
    }

    /**
     * Denial is never a rejection; the caller reads granted, which refreshPermission also uses to
     * update the cached flag.
     */
    private fun resolvePermission(call: PluginCall) {
        call.resolve(JSObject().put("granted", refreshPermission()))
    }

    @PluginMethod
    fun ensurePermission(call: PluginCall) {
        // Dialogs and permission requests need the UI thread, so all the checks run there too.
        activity.runOnUiThread {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            resolvePermission(call)
            return@runOnUiThread
        }
        val preferences = context.getSharedPreferences("moment_notifications", Context.MODE_PRIVATE)
        // A missing interactive flag counts as false, so after one guided attempt only explicitly
        // interactive calls can show the dialog again.
        if (call.getBoolean("interactive", false) != true && preferences.getBoolean("guided", false)) {
            resolvePermission(call)
            return@runOnUiThread
        }
        if (dialog != null) {
            call.reject("Notification permission guidance is already open")
            return@runOnUiThread
        }
        // All six labels are needed whichever branch is shown; a missing or blank label rejects
        // the call before any dialog appears.
        val labels = call.getObject("labels")
        if (labels == null || listOf("title", "message", "settingsMessage", "enable", "openSettings", "later")
            .any { labels.optString(it).isBlank() }
        ) {
            call.reject("Localized notification labels are required")
            return@runOnUiThread
        }
        // Below Android 13, or once the permission has been denied, the app's
        // notification settings are used instead of the system prompt.
        val settingsOnly = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.DENIED
        dialog = AlertDialog.Builder(activity)
            .setTitle(labels.getString("title"))
            .setMessage(if (settingsOnly) labels.getString("settingsMessage") else labels.getString("message"))
            .setPositiveButton(if (settingsOnly) labels.getString("openSettings") else labels.getString("enable")) {
                _, _ ->
                if (settingsOnly) {
                    val settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    // The user's return from the settings screen is delivered to
                    // notificationSettingsResult.
                    startActivityForResult(call, settingsIntent, "notificationSettingsResult")
                } else {
                    // The system prompt's answer is delivered to notificationPermissionResult.
                    requestPermissionForAlias("notifications", call, "notificationPermissionResult")
                }
            }
            .setNegativeButton(labels.getString("later")) { _, _ -> resolvePermission(call) }
            .setOnCancelListener { resolvePermission(call) }
            .create().also { dialog -> dialog.setOnDismissListener { this.dialog = null } }
        dialog?.show()
        // Marked as guided once the dialog is shown, regardless of which button the user later
        // picks.
        preferences.edit().putBoolean("guided", true).apply()
        }
    }

    /**
     * Resolves from the real notification state, since the app-level switch can still be off after
     * a grant.
     */
    @PermissionCallback
    private fun notificationPermissionResult(call: PluginCall) { resolvePermission(call) }

    /**
     * The call can be null here, for example if it was lost across activity recreation; then
     * nothing is resolved.
     */
    @ActivityCallback
    private fun notificationSettingsResult(call: PluginCall?, result: ActivityResult) {
        call?.let { resolvePermission(it) }
    }

    override fun handleOnDestroy() {
        // Closes an open dialog so it is not left attached to a destroyed activity.
        dialog?.dismiss()
        dialog = null
        super.handleOnDestroy()
    }
}
