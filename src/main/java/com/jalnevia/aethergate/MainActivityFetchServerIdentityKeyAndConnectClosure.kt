/*
 * Tries each candidate URL in turn to fetch the server identity key for a host, and stops at the
 * first one that `activity.tryFetchKey` accepts. If none succeeds, the failures are reported on
 * the UI thread as a diagnostic, an error dialog and the advanced settings dialog, and the status
 * is set to disconnected.
 */
package com.jalnevia.aethergate

internal class MainActivityFetchServerIdentityKeyAndConnectClosure(
    private val candidates: List<String>,
    private val activity: MainActivity,
    private val host: String
) : () -> Unit {
    override fun invoke() {
        val failed = StringBuilder()
        for (candidate in candidates) {
            try {
                activity.runOnUiThread { activity.appendLog("Trying to fetch key from: $candidate") }
                // A true result ends the whole invoke, so no failure UI is shown. A false result
                // moves on to the next candidate without adding anything to the failure text.
                if (activity.tryFetchKey(candidate, host)) return
            } catch (e: Exception) {
                // Only exceptions are recorded. For example, if candidate a throws and candidate b
                // returns false, `failed` holds just "a: message".
                failed.append("$candidate: ${e.message}\n")
            }
        }
        // This also runs when `candidates` is empty, and then the "Tried" text is blank.
        activity.runOnUiThread {
            activity.reportActivityDiagnostic(
                "identity_fetch_failed",
                "Failed to fetch Server Identity Key from $host. Tried: $failed",
                false,
                true
            )
            activity.showErrorDialog("Failed to fetch Server Identity Key from $host.\n\nTried:\n$failed\n\nKey retrieval requires HTTPS with valid certificate and hostname verification. For private environments, paste SERVER_KEY manually in Connection settings, or configure the server TLS public-key SHA-256 fingerprint pin before retrying.")
            activity.showAdvancedDialog()
            activity.updateStatus(MainActivity.ConnectionState.DISCONNECTED, "Key Fetch Failed")
        }
    }
}
