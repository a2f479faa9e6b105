package com.jalnevia.aethergate

import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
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
        val bytes = Packet(PacketType.DATA, byteArrayOf(7, 8, 9), -2, Long.MAX_VALUE - 1).pack()
        assertEquals(HeaderInfo(PacketType.DATA, -2, Long.MAX_VALUE - 1, 3), Packet.parseHeader(bytes))
        assertArrayEquals(byteArrayOf(7, 8, 9), bytes.copyOfRange(Packet.HEADER_SIZE, bytes.size))
        assertNull(Packet.parseHeader(bytes.copyOf().also { it[0] = 'X'.code.toByte() }))
        assertNull(Packet.parseHeader(bytes.copyOf().also { it[21] = 1 }))
    }

    @Test
    fun replayWindowRefusesDuplicatesAndOldAndClearsOnFarJump() {
        val replay = ReplayProtection(windowSize = 64)
        assertTrue(replay.checkAndUpdate(6))
        assertFalse(replay.checkAndUpdate(6))
        assertTrue(replay.checkAndUpdate(133))
        assertTrue(replay.checkAndUpdate(70))
        assertFalse(replay.checkAndUpdate(70))
        assertFalse(replay.checkAndUpdate(69))
    }

    @Test
    fun cryptoSessionsDeriveOneKeyAndRefuseTamperedData() {
        val a = CryptoSession()
        val b = CryptoSession()
        a.deriveSessionKey(b.publicBytes)
        b.deriveSessionKey(a.publicBytes)
        val sealed = a.encryptWithSeq("hello".toByteArray(), 7)
        assertEquals("hello", String(b.decryptWithSeq(sealed, 7)!!))
        assertNull(b.decryptWithSeq(sealed, 8))
        assertNull(b.decryptWithSeq(sealed.copyOf().also { it[0] = (it[0] + 1).toByte() }, 7))
    }

    @Test
    fun diagnosticsRedactionAndEndpoint() {
        val text = "k -----BEGIN PUBLIC KEY-----\nAB\n-----END PUBLIC KEY----- password=hunter2, pin ${"ab".repeat(32)}"
        assertEquals("k <pem-redacted> password=<redacted>, pin <sha256-redacted>", HttpAetherDiagnosticsReporter.redact(text))
        for (host in listOf("relay.test", "relay.test:8443", "https://relay.test/some/path")) {
            assertEquals("https://relay.test/control/api/mobile/logs", HttpAetherDiagnosticsReporter.endpointForHost(host))
        }
    }

    @Test
    fun identityKeyFetcherRefusesPlainHttpPinMismatchAndNonPem() {
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(CERT).inputStream())
        val pin = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded).joinToString(":") { "%02X".format(it) }
        val pem = "-----BEGIN PUBLIC KEY-----\nAB\n-----END PUBLIC KEY-----"
        fun fetch(url: String, pin: String, body: String) = IdentityKeyFetcher.fetch(url, pin) { u ->
            object : HttpsURLConnection(u) {
                override fun connect() = Unit
                override fun disconnect() = Unit
                override fun usingProxy() = false
                override fun getCipherSuite() = ""
                override fun getLocalCertificates(): Array<Certificate>? = null
                override fun getServerCertificates() = arrayOf(cert)
                override fun getResponseCode() = 200
                override fun getInputStream() = body.byteInputStream()
            }
        }
        val url = "https://127.0.0.1/control/api/mobile/identity-key"
        assertEquals("Only HTTPS identity endpoints are allowed.", fetch("http://127.0.0.1/", pin, pem).error)
        assertEquals("Server certificate public key pin mismatch.", fetch(url, "00".repeat(32), pem).error)
        assertEquals("Identity payload is not a PEM public key.", fetch(url, pin, "<html>").error)
        assertEquals(pem, fetch(url, pin, pem).key)
    }

    private companion object {
        const val CERT = "MIIBLzCB1qADAgECAgkAvcajTV7DHaQwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBdDAeFw0yNjEyMTAxNTU1MzBaFw0zNjEyMDcxNTU1MzBaMAwxCjAIBgNVBAMTAXQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATp3OM1pMkteqeaHP7MSNh5Q/sDlfExfrVXOkkssxCETtIvbDzVEBCNj41PiySs9zndlURq7PKyTtdrNcPFpfQloyEwHzAdBgNVHQ4EFgQUf/8Ywokma1M6w4QDXzYBPKT6Q2UwCgYIKoZIzj0EAwIDSAAwRQIhAOR98/ANPjPBLgOKeXo5mZkSSEHo5QezAMCo1/uFkTpdAiBow/YoMwVMyHQGAmdLRMIjsDzvx+OrBwFBIeNX8bugTA=="
    }
}
