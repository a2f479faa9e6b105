// Stand-in for the AetherGate relay's HTTPS endpoints (the relay cannot be had here, issue 8): identity key,
// share bundles, OpenVPN profiles and diagnostics, served on loopback with a certificate made at start for
// localhost and 127.0.0.1 (the JDK's keytool). Part of AetherRelayStub.
package com.jalnevia.aethergate.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

internal class RelayHttps(private val relay: AetherRelayStub) {
    private val certificate = keyStore.getCertificate("relay") as X509Certificate
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "AetherRelayStub-https").apply { isDaemon = true } }
    private var server: HttpsServer? = null

    val port: Int get() = server!!.address.port

    fun start(host: String, port: Int) {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), port), 16).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = pool
            createContext("/") { serve(it) }
        }
        // started from a daemon thread, so that its dispatcher thread is a daemon too and never holds the JVM
        Thread { server!!.start() }.apply { isDaemon = true; start(); join() }
    }

    fun stop() {
        server?.stop(0)
        pool.shutdownNow()
    }

    /** Makes HttpsURLConnection in this JVM trust the relay's certificate for localhost and 127.0.0.1. */
    fun trustForThisJvm() {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("relay", certificate)
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { hostname, _ -> hostname == "localhost" || hostname == "127.0.0.1" }
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val get = exchange.requestMethod == "GET"
            when {
                get && path == "/control/api/mobile/identity-key" ->
                    reply(exchange, 200, "application/x-pem-file", relay.identityPublicKeyPem)
                get && path.startsWith("/control/api/mobile/session-share/") -> {
                    val bundle = relay.shareBundle(path.substringAfterLast("/"))
                    if (bundle == null) notFound(exchange) else reply(exchange, 200, "application/json", bundle.toString())
                }
                get && path == "/control/api/mobile/openvpn-profile" -> {
                    val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                    val username = query["username"].orEmpty()
                    val location = relay.location(query["location"] ?: relay.settings.locations.first().locationId)
                    if (!relay.knowsAccount(username) || location == null) {
                        notFound(exchange)
                    } else {
                        reply(exchange, 200, "application/x-openvpn-profile", openVpnProfile(username, location))
                    }
                }
                exchange.requestMethod == "POST" && path == "/control/api/mobile/logs" -> {
                    relay.recordDiagnostics(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    reply(exchange, 200, "application/json", JSONObject().put("ok", true).toString())
                }
                else -> notFound(exchange)
            }
        } catch (e: Exception) {
            println("[relay] https ${exchange.requestURI} failed: $e")
            runCatching { reply(exchange, 500, "application/json", JSONObject().put("ok", false).toString()) }
        } finally {
            exchange.close()
        }
    }

    private fun openVpnProfile(username: String, location: RelayLocation): String = buildString {
        append("# AetherGate OpenVPN profile for $username at ${location.displayName} (${location.locationId})\n")
        append("client\ndev tun\nproto tcp-client\n")
        append("remote ${location.publicHost} ${relay.locationPort(location)}\n")
        append("resolv-retry infinite\nnobind\npersist-key\npersist-tun\n")
        append("auth-user-pass\nremote-cert-tls server\ncipher AES-256-GCM\nverb 3\n")
        append("<ca>\n-----BEGIN CERTIFICATE-----\n")
        append(Base64.getEncoder().encodeToString(certificate.encoded).chunked(64).joinToString("\n"))
        append("\n-----END CERTIFICATE-----\n</ca>\n")
    }

    private fun notFound(exchange: HttpExchange) =
        reply(exchange, 404, "application/json", JSONObject().put("ok", false).put("error", "not found").toString())

    private fun reply(exchange: HttpExchange, code: Int, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val password = "relay-stand-in".toCharArray()

        /** One certificate per JVM (keytool takes a second or two), shared by every relay started in it. */
        val keyStore: KeyStore by lazy { makeKeyStore() }

        fun makeKeyStore(): KeyStore {
            val file = File.createTempFile("aether-relay-stand-in", ".p12").apply { delete() }
            try {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-sigalg", "SHA256withECDSA", "-dname", "CN=localhost, O=AetherGate relay stand-in",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "30",
                    "-keystore", file.path, "-storetype", "PKCS12",
                    "-storepass", String(password), "-keypass", String(password),
                ).redirectErrorStream(true).start()
                val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
                check(process.waitFor() == 0) { "keytool failed: $output" }
                return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
            } finally {
                file.delete()
            }
        }
    }
}
