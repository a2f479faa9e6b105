/*
 * Downloads a PEM public key over HTTPS. When a SHA-256 pin is given, it first checks the pin
 * against the public key of the server's leaf certificate. Once the URL is parsed, failures come
 * back as FetchResult errors instead of exceptions.
 */
package com.jalnevia.aethergate

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

object IdentityKeyFetcher {
    private const val PUBLIC_KEY_PREFIX = "-----BEGIN PUBLIC KEY-----"

    fun fetch(
        urlStr: String,
        expectedServerPublicKeySha256: String?,
        connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): FetchResult {
        // This is outside the try block, so a malformed URL string throws.
        val url = URL(urlStr)
        if (!url.protocol.equals("https", ignoreCase = true)) {
            return FetchResult(error = "Only HTTPS identity endpoints are allowed.")
        }
        return try {
            val conn = connectionFactory(url)
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "AetherGate/Android")
            // The pin is checked only for an HttpsURLConnection with a non-blank pin.
            if (conn is HttpsURLConnection && !expectedServerPublicKeySha256.isNullOrBlank()) {
                val expected = normalizeFingerprint(expectedServerPublicKeySha256)
                // The connection must be made before serverCertificates can be read.
                conn.connect()
                // Hashes the DER-encoded public key of the first certificate. A pin written
                // "AB:CD…" normalizes to "abcd…" and must equal this hex digest.
                val actual =
                    conn.serverCertificates
                        .firstOrNull()
                        ?.let { it as? X509Certificate }
                        ?.publicKey
                        ?.encoded
                        ?.let { normalizeFingerprint(sha256Hex(it)) }
                        ?: return FetchResult(error = "Server certificate unavailable for pin verification.")
                if (actual != expected) {
                    return FetchResult(error = "Server certificate public key pin mismatch.")
                }
            }
            // Any status other than 200, including other 2xx codes, is a failure.
            if (conn.responseCode != 200) {
                return FetchResult(error = "Identity endpoint returned HTTP ${conn.responseCode}.")
            }
            // Only the opening PEM header is checked, not the body.
            val key = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }.trim()
            if (!key.startsWith(PUBLIC_KEY_PREFIX)) {
                return FetchResult(error = "Identity payload is not a PEM public key.")
            }
            FetchResult(key = key)
        } catch (error: SSLException) {
            FetchResult(error = "TLS validation failed: ${error.message ?: "unknown TLS error"}")
        } catch (error: Exception) {
            FetchResult(error = error.message ?: "Unknown key retrieval error.")
        }
    }

    data class FetchResult(
        val key: String? = null,
        val error: String? = null,
    ) {
        val isSuccess: Boolean get() = key != null
    }

    private fun sha256Hex(input: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(input)
            .joinToString(separator = "") { byte -> "%02x".format(Locale.US, byte) }

    private fun normalizeFingerprint(fingerprint: String): String =
        fingerprint
            .lowercase(Locale.US)
            .replace(":", "")
            .replace(" ", "")
}
