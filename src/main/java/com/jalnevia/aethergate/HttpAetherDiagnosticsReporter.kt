/*
 * Builds a JSON diagnostic report from an AetherDiagnosticEvent plus app and device details, then
 * posts it to an HTTPS endpoint on a new background thread. reportAsync starts the thread, which
 * calls payload and then post. Exceptions are swallowed, so the caller never sees a failure. Free
 * text passes through redact, which masks PEM blocks, key-value secrets and 64-digit hex runs, and
 * caps the length.
 */
package com.jalnevia.aethergate

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class HttpAetherDiagnosticsReporter : AetherDiagnosticsReporter {
    override fun reportAsync(
        context: Context,
        endpoint: String,
        event: AetherDiagnosticEvent,
    ) {
        // A fresh named thread is started for each call, and the caller returns immediately with
        // no result.
        Thread(
            {
                try {
                    val payload = payload(context, event).toString()
                    post(endpoint, payload)
                } catch (e: Exception) {
                    // Diagnostics are best effort; failures are ignored.
                }
            },
            "AetherGateDiagnostics",
        ).start()
    }

    /**
     * timestamp_ms is taken when this runs, not from the event.
     */
    internal fun payload(
        context: Context,
        event: AetherDiagnosticEvent,
    ): JSONObject {
        val app =
            JSONObject()
                .put("package", context.packageName)
                .put("version_name", "0.0.0.1906")
                .put("version_code", 4)
                .put("protocol_version", 4)
                .put("beta", true)
        val device =
            JSONObject()
                .put("sdk", Build.VERSION.SDK_INT)
                .put("manufacturer", redact(Build.MANUFACTURER.orEmpty()))
                .put("model", redact(Build.MODEL.orEmpty()))
        val connection =
            JSONObject()
                .put("host", redact(event.host))
                .put("port", event.port)
                .put("state", event.state)
                .put("reason_code", event.reasonCode)
                .put("recoverable", event.recoverable)
                .put("show_modal", event.showModal)
                .put("retry_attempt", event.retryAttempt)
                .put("next_retry_ms", event.nextRetryMs)
                .put("session_id", event.sessionId)
        val history = JSONArray()
        // Keeps at most the last 20 entries, each redacted and so cut to 2048 characters.
        event.statusHistory.takeLast(20).forEach { history.put(redact(it)) }
        val handoff =
            JSONObject().apply {
                event.handoffState?.let { put("state", it) }
                event.underlyingTransport?.let { put("underlying_transport", it) }
                // The migration object appears only if at least one of its three fields is set,
                // and each key only when its value is non-null.
                if (
                    event.migrationSuccess != null ||
                    event.migrationLatencyMs != null ||
                    event.migrationReasonCode != null
                ) {
                    put(
                        "migration",
                        JSONObject().apply {
                            event.migrationSuccess?.let { put("success", it) }
                            event.migrationLatencyMs?.let { put("latency_ms", it) }
                            event.migrationReasonCode?.let { put("reason_code", it) }
                        },
                    )
                }
            }
        return JSONObject()
            .put("schema", "aethergate.android.diagnostic.v1")
            .put("kind", event.kind)
            .put("timestamp_ms", System.currentTimeMillis())
            .put("app", app)
            .put("device", device)
            .put("connection", connection)
            .put("message", redact(event.message))
            .put("status_history", history)
            .apply {
                // An empty handoff object is left out entirely.
                if (handoff.length() > 0) put("handoff", handoff)
            }
    }

    private fun post(
        endpoint: String,
        body: String,
    ) {
        val url = URL(endpoint)
        // Non-HTTPS endpoints are skipped silently, so the report is dropped without any error.
        if (!url.protocol.equals("https", ignoreCase = true)) return
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 3_000
        connection.readTimeout = 3_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("User-Agent", "AetherGate/Android")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
            // Reading the status makes the connection finish the exchange; the code itself is not
            // checked.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        fun endpointForHost(hostInput: String): String {
            val trimmed = hostInput.trim().removeSuffix("/")
            val normalized = if (trimmed.contains("://")) trimmed else "https://$trimmed"
            // Used only when URI parsing throws or finds no host: the text before the first slash,
            // then before the first colon.
            val fallback = trimmed.substringBefore("/").substringBefore(":")
            val host =
                runCatching { URI(normalized).host }
                    .getOrNull()
                    ?: fallback
            // Blank input falls back to a fixed host, so a well-formed URL is always returned.
            val safeHost = host.ifBlank { "diagnostics.example" }
            return "https://$safeHost/control/api/mobile/logs"
        }

        /**
         * Example: "token: abc123, ok" becomes "token=<redacted>, ok", and the keyword keeps its
         * case through $1.
         */
        fun redact(input: String): String {
            var output =
                input.replace(Regex("""-----BEGIN [^-]+-----[\s\S]*?-----END [^-]+-----"""), "<pem-redacted>")
            output =
                output.replace(
                    Regex(
                        """(?i)(password|passwd|pass|token|secret|credential|server_key|authorization)\s*[:=]\s*[^\s,;]+""",
                    ),
                    "$1=<redacted>",
                )
            output = output.replace(Regex("""\b[a-fA-F0-9]{64}\b"""), "<sha256-redacted>")
            // Truncation comes after every replacement, so text is masked before it is cut.
            return output.take(2048)
        }
    }
}
