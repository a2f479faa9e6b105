// The relay stand-in's HTTPS endpoints: identity key, share bundles, OpenVPN profiles and diagnostics,
// with a keytool certificate for localhost and 127.0.0.1.
package com.jalnevia.aethergate.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

internal class RelayHttps(private val relay: AetherRelayStub) {
    private lateinit var server: HttpsServer
    private val sslContext = SSLContext.getInstance("TLS").apply {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }.trustManagers
        init(keyManagers, trustManagers, null)
    }

    val port: Int get() = server.address.port

    fun start(host: String, port: Int) {
        server = HttpsServer.create(InetSocketAddress(host, port), 16).apply {
            httpsConfigurator = HttpsConfigurator(sslContext)
            createContext("/") { serve(it) }
            executor = Executor { relay.thread(it::run) } // a connection that sends no request holds only its thread
        }
        // started from a daemon thread, so that its dispatcher is a daemon too
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
    }

    fun stop() = server.stop(0)

    /** Makes HttpsURLConnection in this JVM trust the relay's certificate. */
    fun trustForThisJvm() = HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body: String? = when {
            path == "/control/api/mobile/identity-key" -> relay.identityPublicKeyPem
            path.startsWith("/control/api/mobile/session-share/") ->
                relay.shareBundle(path.substringAfterLast("/"))?.toString()
            path == "/control/api/mobile/openvpn-profile" -> {
                val query = exchange.requestURI.rawQuery.orEmpty().split("&")
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val id = query["location"] ?: relay.selectedLocationId
                relay.settings.locations.firstOrNull { it.locationId == id }?.let { openVpnProfile(query["username"].orEmpty(), it) }
            }
            exchange.requestMethod == "POST" && path == "/control/api/mobile/logs" -> {
                val diagnostics = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                relay.diagnostics += diagnostics
                println("[relay] diagnostics received: $diagnostics")
                """{"ok":true}"""
            }
            else -> null
        }
        val bytes = (body ?: """{"ok":false,"error":"not found"}""").toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun openVpnProfile(username: String, location: RelayLocation) =
        "# AetherGate OpenVPN profile for $username at ${location.displayName} (${location.locationId})\n" +
            "client\ndev tun\nproto tcp-client\nremote ${relay.settings.host} ${relay.locationPort(location)}\n" +
            "auth-user-pass\nremote-cert-tls server\n<ca>\n${pem("CERTIFICATE", keyStore.getCertificate("relay").encoded)}</ca>\n"

    private companion object {
        val password = "relay-stand-in".toCharArray()

        /** One certificate per JVM, as keytool takes a second or two. */
        val keyStore: KeyStore by lazy {
            val file = File.createTempFile("aether-relay-stand-in", ".p12").apply { delete() }
            try {
                val process = ProcessBuilder(
                    File(System.getProperty("java.home"), "bin/keytool").path,
                    "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
                    "-keystore", file.path, "-storepass", String(password), "-keypass", String(password),
                ).redirectErrorStream(true).start()
                check(process.waitFor() == 0) { "keytool failed: ${String(process.inputStream.readBytes())}" }
                KeyStore.getInstance(file, password)
            } finally {
                file.delete()
            }
        }
    }
}
