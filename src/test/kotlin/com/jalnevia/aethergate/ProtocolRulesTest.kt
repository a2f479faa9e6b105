package com.jalnevia.aethergate

import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {
    @Test
    fun packetHeaderRoundTripAndRefusals() {
        // A negative int field and a long near its maximum must survive the round trip. The
        // trailing 3 is the payload length.
        val bytes = Packet(PacketType.DATA, byteArrayOf(7, 8, 9), -2, Long.MAX_VALUE - 1).pack()
        assertEquals(HeaderInfo(PacketType.DATA, -2, Long.MAX_VALUE - 1, 3), Packet.parseHeader(bytes))
        assertEquals(listOf<Byte>(7, 8, 9), bytes.drop(Packet.HEADER_SIZE))
        // Changing byte 0 or byte 21 must make parseHeader return null.
        assertNull(Packet.parseHeader(bytes.copyOf().also { it[0] = 'X'.code.toByte() }))
        assertNull(Packet.parseHeader(bytes.copyOf().also { it[21] = 1 }))
    }

    @Test
    fun replayWindowRefusesDuplicatesAndOldAndClearsOnFarJump() {
        // The window is 64. Seeing 133 moves it, so 70 (133 − 63) is still inside and 69 (133 −
        // 64) is refused.
        val replay = ReplayProtection(windowSize = 64)
        assertTrue(replay.checkAndUpdate(6))
        assertFalse(replay.checkAndUpdate(6))
        assertTrue(replay.checkAndUpdate(133))
        assertTrue(replay.checkAndUpdate(70))
        assertFalse(replay.checkAndUpdate(69))
    }

    @Test
    fun cryptoSessionsDeriveOneKeyAndRefuseTamperedData() {
        val a = CryptoSession()
        val b = CryptoSession()
        // Each side derives its key from the other's public bytes, so both end up with the same
        // key.
        a.deriveSessionKey(b.publicBytes)
        b.deriveSessionKey(a.publicBytes)
        val sealed = a.encryptWithSeq("hello".toByteArray(), 7)
        assertEquals("hello", String(b.decryptWithSeq(sealed, 7)!!))
        // Changing a single byte must make decryption fail with null.
        assertNull(b.decryptWithSeq(sealed.copyOf().also { it[0] = (it[0] + 1).toByte() }, 7))
    }

    @Test
    fun diagnosticsRedactionAndEndpoint() {
        // 64 hex characters count as a SHA-256 value. The password value is redacted up to the
        // comma.
        val text = "k -----BEGIN PUBLIC KEY-----\nAB\n-----END PUBLIC KEY----- password=hunter2, pin ${"ab".repeat(32)}"
        assertEquals("k <pem-redacted> password=<redacted>, pin <sha256-redacted>", HttpAetherDiagnosticsReporter.redact(text))
        // Both a host:port and a URL with a path reduce to the fixed HTTPS logs path on that host.
        for (host in listOf("relay.test:8443", "https://relay.test/some/path")) {
            assertEquals("https://relay.test/control/api/mobile/logs", HttpAetherDiagnosticsReporter.endpointForHost(host))
        }
    }

    @Test
    fun identityKeyFetcherRefusesPlainHttpPinMismatchAndNonPem() {
        val relay = startRelay()
        val url = "https://127.0.0.1:${relay.httpsPort}/control/api/mobile/identity-key"
        val cert = (URL(url).openConnection() as HttpsURLConnection).apply { connect() }.serverCertificates[0]
        // The pin is the SHA-256 of the certificate's encoded public key, written as uppercase hex
        // pairs joined by colons.
        val pin = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded).joinToString(":") { "%02X".format(it) }
        assertEquals("Only HTTPS identity endpoints are allowed.", IdentityKeyFetcher.fetch("http://127.0.0.1/", pin).error)
        assertEquals("Server certificate public key pin mismatch.", IdentityKeyFetcher.fetch(url, "00".repeat(32)).error)
        // A URL served over the same pinned HTTPS connection is still refused when its body is not
        // PEM.
        assertEquals("Identity payload is not a PEM public key.", IdentityKeyFetcher.fetch(relay.openVpnProfileUrl("demo", "primary"), pin).error)
        assertEquals(relay.identityPublicKeyPem.trim(), IdentityKeyFetcher.fetch(url, pin).key)
        relay.stop()
    }

    @Test
    fun proxyRefusesRequestsWithoutHostOversizedOrUnopenable() {
        // Every member returns null except openStream, which always fails.
        val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AetherClientHandle::class.java)) { _, _, _ -> null }
        val client = object : AetherClientHandle by unused as AetherClientHandle {
            override suspend fun openStream(targetHost: String, targetPort: Int, streamId: Int) = false
        }
        // Binding to port 0 picks a free port. It is released so the proxy can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val proxy = AetherLocalHttpProxy(client, listenPort = port).apply { start() }
        fun statusLine(request: String) = Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 5_000
            socket.getOutputStream().write(request.toByteArray())
            socket.getInputStream().bufferedReader().readLine()
        }
        // An origin-form request without a Host header gives 400.
        assertEquals("HTTP/1.1 400 Bad Request", statusLine("GET / HTTP/1.1\r\nAccept: */*\r\n\r\n"))
        // 64 KiB with no line end gives 431.
        assertEquals("HTTP/1.1 431 Request Header Fields Too Large", statusLine("a".repeat(64 * 1024)))
        // When openStream fails, the result is 502.
        assertEquals("HTTP/1.1 502 Bad Gateway", statusLine("GET http://127.0.0.1:9/ HTTP/1.1\r\nHost: 127.0.0.1:9\r\n\r\n"))
        proxy.stop()
    }

    @Test
    fun wireGuardConnectSendsHandshakeInitiationOverUdp() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 5_000
            // Even with empty key strings, connect sends a 148-byte WireGuard handshake
            // initiation: type 1 followed by three zero bytes.
            val client = WireGuardClient("127.0.0.1", server.localPort, "", "")
            client.connect()
            val packet = DatagramPacket(ByteArray(512), 512)
            server.receive(packet)
            client.close()
            assertEquals(148, packet.length)
            assertEquals(listOf<Byte>(1, 0, 0, 0), packet.data.take(4))
        }
    }
}
