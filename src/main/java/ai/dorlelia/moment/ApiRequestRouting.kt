/*
 * True only for http or https URLs whose path is exactly /api or lies under /api/.
 */
package ai.dorlelia.moment

internal fun useNetworkForApi(scheme: String?, path: String?): Boolean {
    return (scheme == "https" || scheme == "http") &&
        (path == "/api" || path?.startsWith("/api/") == true)
}
