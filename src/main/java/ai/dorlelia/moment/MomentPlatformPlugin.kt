/*
 * Exposes device and app facts to the web layer and runs a self-update path that downloads an APK,
 * verifies it and hands it to the system installer. installAPK first checks the caller's release
 * evidence and the install-sources permission. It then runs downloadAPK (HTTPS, size and SHA-256
 * checked while streaming) and verifyAPK (package, version and signer) on one background thread.
 * Only after both succeed does it open the installer on the UI thread. The executor belongs to
 * this plugin instance and is shut down with it.
 */
package ai.dorlelia.moment

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

@CapacitorPlugin(name = "MomentPlatform")
class MomentPlatformPlugin : Plugin() {
    /**
     * A single thread runs update jobs one at a time in submission order.
     */
    private val updateExecutor = Executors.newSingleThreadExecutor()

    override fun handleOnDestroy() {
        // The thread is released with the activity, since a recreated bridge makes a new plugin.
        updateExecutor.shutdown()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun getPreferredLanguages(call: PluginCall) {
        // Tags are returned in the user's locale preference order.
        val locales = context.resources.configuration.locales
        val languages = JSArray()
        for (index in 0 until locales.size()) {
            languages.put(locales[index].toLanguageTag())
        }
        call.resolve(JSObject().put("languages", languages))
    }

    @PluginMethod
    fun getClientInfo(call: PluginCall) {
        // The build field is the long version code.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        call.resolve(JSObject()
            .put("platform", "android")
            .put("version", packageInfo.versionName ?: "unknown")
            .put("build", PackageInfoCompat.getLongVersionCode(packageInfo)))
    }

    @PluginMethod
    fun getInstallationId(call: PluginCall) {
        val preferences = context.getSharedPreferences("moment_platform", Context.MODE_PRIVATE)
        // Generated once and persisted, so later calls return the same value until app data is
        // cleared.
        val value = preferences.getString("installation_id", null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("installation_id", it).apply()
            }
        call.resolve(JSObject().put("value", value))
    }

    @PluginMethod
    fun installAPK(call: PluginCall) {
        val rawURL = call.getString("url")
        // The "sha256:" prefix is optional and the value is lowercased so it can be compared with
        // the hex that downloadAPK computes.
        val sha256 = call.getString("sha256")?.removePrefix("sha256:")?.lowercase()
        // Falls back to an int read when no long is returned; versionCode is read the same way.
        val sizeBytes = call.getLong("sizeBytes") ?: call.getInt("sizeBytes")?.toLong()
        val applicationID = call.getString("applicationId")
        val versionCode = call.getLong("versionCode") ?: call.getInt("versionCode")?.toLong()
        val signingDigest = call.getString("signingCertificateSHA256")
            ?.removePrefix("sha256:")?.lowercase()
        // Any missing or malformed field rejects before any network access: the URL must be https,
        // both digests 64 hex characters, and size and version code at least 1.
        if (rawURL == null || Uri.parse(rawURL).scheme != "https" ||
            sha256?.matches(Regex("^[a-f0-9]{64}$")) != true ||
            sizeBytes == null || sizeBytes < 1L || applicationID == null ||
            versionCode == null || versionCode < 1L ||
            signingDigest?.matches(Regex("^[a-f0-9]{64}$")) != true) {
            call.reject("Invalid APK update evidence")
            return
        }
        // Without the permission, the system settings screen is opened and the call is rejected so
        // the caller can retry afterward.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"))
            activity.startActivity(intent)
            call.reject("Allow Moment to install updates, then try again")
            return
        }
        // Any exception from download or verification rejects the call with its message; the
        // installer is only launched after both steps pass.
        updateExecutor.execute {
            try {
                val apk = downloadAPK(rawURL, sizeBytes, sha256)
                verifyAPK(apk, applicationID, versionCode, signingDigest)
                activity.runOnUiThread {
                    // The cached file is shared as a content URI, and read permission is granted
                    // to the installer through the intent flag.
                    val contentURI = FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", apk)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(contentURI, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                    // Resolving means the installer was launched, not that the update was
                    // installed.
                    call.resolve()
                }
            } catch (exception: Exception) {
                call.reject(exception.message ?: "APK update failed", exception)
            }
        }
    }

    private fun downloadAPK(rawURL: String, expectedSize: Long, expectedSHA: String): File {
        val connection = URL(rawURL).openConnection() as HttpURLConnection
        // The file is named by the expected hash and any old copy is deleted first, so a stale or
        // partial file is never reused.
        val destination = File(context.cacheDir, "moment-release-$expectedSHA.apk")
        destination.delete()
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.connect()
            // Redirects may be followed, but the final URL must still be https.
            if (connection.responseCode !in 200..299 || connection.url.protocol != "https") {
                throw IllegalStateException("Release CDN refused the APK download")
            }
            // A length of -1 means unknown; then only the streamed byte count is checked. Example:
            // expected 1000 and header 999 fails at once.
            val declaredLength = connection.contentLengthLong
            if (declaredLength >= 0L && declaredLength != expectedSize) {
                throw IllegalStateException("APK size does not match release evidence")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // Stops as soon as the stream passes the expected size, before the extra
                        // bytes are written.
                        if (total > expectedSize) {
                            throw IllegalStateException("APK exceeds declared size")
                        }
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                    }
                }
            }
            val actualSHA = digest.digest().joinToString("") { "%02x".format(it) }
            // Also catches short downloads, for example 900 of 1000 bytes with a matching header
            // never sent.
            if (total != expectedSize || actualSHA != expectedSHA) {
                throw IllegalStateException("APK integrity verification failed")
            }
            return destination
        } catch (exception: Exception) {
            // Any failure, including a rejected hash, removes the partial file before rethrowing.
            destination.delete()
            throw exception
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The archive must be this app's own package with the declared version code, strictly newer
     * than the installed version, and signed by the expected certificate, which the installed app
     * must also carry. Example: installed 41 and declared 41 fails, declared 42 passes.
     */
    private fun verifyAPK(apk: File, applicationID: String, versionCode: Long, expectedSigner: String) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // A null result means the file could not be parsed as a package.
        val archive = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw IllegalStateException("Downloaded file is not an APK")
        if (archive.packageName != applicationID || applicationID != context.packageName ||
            PackageInfoCompat.getLongVersionCode(archive) != versionCode) {
            throw IllegalStateException("APK identity does not match the release")
        }
        val archiveSigners = signerDigests(archive)
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        if (versionCode <= PackageInfoCompat.getLongVersionCode(installed)) {
            throw IllegalStateException("APK version code must advance the installed app")
        }
        val installedSigners = signerDigests(installed)
        if (expectedSigner !in archiveSigners || expectedSigner !in installedSigners) {
            throw IllegalStateException("APK signing certificate does not match Moment")
        }
    }

    private fun signerDigests(info: PackageInfo): Set<String> {
        // Returns hex SHA-256 digests of each signer certificate; with no signer data the set is
        // empty, so the membership checks in verifyAPK fail.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            @Suppress("DEPRECATION") info.signatures ?: emptyArray()
        }
        return signers.mapTo(linkedSetOf()) { signer ->
            MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
