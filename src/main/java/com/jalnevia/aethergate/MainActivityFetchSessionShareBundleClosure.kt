/*
 * Downloads a session share bundle from a URL on the calling thread and checks that its JSON names
 * the expected schema. A valid bundle is handed to the import dialog on the UI thread. Any
 * exception along the way, whether from the network, a bad status, unparsable JSON or a wrong
 * schema, resets the status to disconnected and shows an error dialog with the exception message.
 */
package com.jalnevia.aethergate

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal class MainActivityFetchSessionShareBundleClosure(
    private val bundleUrl: String,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        try {
            val connection = (URL(bundleUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Redirects are not followed, so a 3xx reply is treated as a failure by the status
                // check below.
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "AetherGate/Android")
            }
            val code = connection.responseCode
            // On a non-2xx reply the error stream is read, but it may be null. In that case
            // `orEmpty` gives an empty payload, and the code throws before the payload is used.
            val payload = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() }
            }.orEmpty()
            connection.disconnect()
            if (code !in 200..299) {
                throw IllegalStateException("Shared access is unavailable right now.")
            }
            // An empty or non-JSON payload makes this constructor throw, and the catch block below
            // shows that exception's message.
            val obj = JSONObject(payload)
            if (obj.optString("schema") != "aethergate.session_share_bundle.v1") {
                throw IllegalStateException("Shared access response was not recognized.")
            }
            activity.runOnUiThread { activity.showSessionShareImportDialog(obj) }
        } catch (e: Exception) {
            activity.runOnUiThread {
                activity.updateStatus(MainActivity.ConnectionState.DISCONNECTED, "Ready when you are")
                activity.showErrorDialog(e.message ?: "Unable to open shared access.")
            }
        }
    }
}
