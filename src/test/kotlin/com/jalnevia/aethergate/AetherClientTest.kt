package com.jalnevia.aethergate

import java.io.DataInputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AetherClientTest {
    /**
     * Each test gets its own relay, stopped in stop().
     */
    private val relay = startRelay()
    private val loopback = InetAddress.getLoopbackAddress()

    @After fun stop() = relay.stop()

    /** A client on the relay stand-in that keeps what its callbacks get. */
    private inner class TestClient(
        udp: Boolean = false,
        resume: AetherClientHandle? = null,
        pin: String? = relay.identityPublicKeyPem,
        port: Int = relay.port,
        tweak: (AetherClientConfig) -> AetherClientConfig = { it },
    ) {
        // Copies each written slice so queued bytes stay intact if the caller's buffer is written
        // again.
        val tun = LinkedBlockingQueue<ByteArray>()
        val control = LinkedBlockingQueue<Packet>()
        // A 300 ms UDP keepalive keeps probe state changes within the waits below.
        val policy = TunnelPowerPolicy.active().copy(udpKeepaliveIntervalMs = 300)
        // Without [resume] the session fields are null or zero, so a full handshake and login run.
        val client = AetherClient(tweak(AetherClientConfig(
            "127.0.0.1", port, { control.add(it) }, { b, o, l -> tun.add(b.copyOfRange(o, o + l)) }, {}, {},
            pin, false, resume?.session, resume?.sessionId ?: 0, resume?.sendSeq ?: 0, resume?.replayWindow, udp, { policy },
        )))
        val handle = RealAetherClientHandle(client)
        val udpState get() = handle.powerStateSnapshot().udpProbeState

        suspend fun connect(password: String = "demo-pass") = handle.connect("demo", password)

        /** Pings [to] and returns the next packet the tunnel gives back. */
        fun ping(to: String = "10.77.0.1", id: Int = 1): ByteArray {
            // 28 bytes: a 20-byte IPv4 header plus an 8-byte ICMP echo header, no payload.
            assertTrue(handle.sendPacketDataSync(icmpEcho(handle.assignedIp, to, id), 0, 28))
            // A missing reply is null after 5 s, and the !! fails the call.
            return tun.poll(5, SECONDS)!!
        }
    }

    @Test
    fun connectCarriesStreamAndTunnelPacket() = runBlocking {
        val echo = ServerSocket(0, 1, loopback)
        // Echoes exactly 5 bytes, then closes, which the stream sees as an empty chunk.
        thread { echo.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(5)) } }
        val c = TestClient()
        c.connect()
        assertTrue(c.handle.isConnected)
        assertEquals("10.77.0.1", c.handle.assignedGateway)
        assertTrue(c.handle.tunnelHealth.isReadyForFullTunnel)

        val got = LinkedBlockingQueue<ByteArray>()
        // Registered before openStream, so the echoed data has a listener when it arrives.
        c.handle.registerStream(7) { got.add(it) }
        assertTrue(c.handle.openStream("127.0.0.1", echo.localPort, 7))
        assertTrue(c.handle.sendStreamDataSync(7, "hello".toByteArray(), 0, 5))
        assertEquals("hello", String(got.poll(5, SECONDS)!!))
        assertEquals(0, got.poll(5, SECONDS)!!.size) // the echo server closed: STREAM_CLOSE

        val reply = c.ping()
        // Byte 20 is the ICMP type, just after the IPv4 header.
        assertEquals(0, reply[20].toInt()) // echo reply
        // Bytes 12 to 15 hold the IPv4 source address.
        assertEquals("10.77.0.1", InetAddress.getByAddress(reply.copyOfRange(12, 16)).hostAddress)
        c.handle.close()
        assertTrue(!c.handle.isConnected && !c.handle.sendPacketDataSync(reply, 0, reply.size))
    }

    @Test
    fun refusedLoginAndWrongIdentityFailWithTheirReason() = runBlocking {
        suspend fun failure(pin: String?, password: String) =
            runCatching { TestClient(pin = pin).connect(password) }.exceptionOrNull()!!.message!!
        assertTrue(failure(relay.identityPublicKeyPem, "wrong").startsWith("authentication failed"))
        // A freshly generated key as the pin must not match the relay's identity.
        assertTrue(failure(String(CryptoSession().publicBytes), "demo-pass").startsWith("server identity verification failed"))
        assertTrue(failure(null, "demo-pass").startsWith("server identity verification failed"))
    }

    @Test
    fun replayedFrameIsDropped() = runBlocking {
        // A man in the middle sending each DATA frame twice.
        val proxy = ServerSocket(0, 1, loopback)
        thread {
            val toClient = proxy.accept()
            val toRelay = Socket(loopback, relay.port)
            // Client-to-relay bytes pass through unchanged; only relay-to-client frames are
            // parsed.
            thread { runCatching { toClient.getInputStream().copyTo(toRelay.getOutputStream()) } }
            val input = DataInputStream(toRelay.getInputStream())
            runCatching {
                while (true) {
                    val header = ByteArray(Packet.HEADER_SIZE).also { input.readFully(it) }
                    val info = Packet.parseHeader(header)!!
                    // Whole frames are read by header length, so a duplicate is an exact copy.
                    val frame = header + ByteArray(info.length).also { input.readFully(it) }
                    toClient.getOutputStream().write(frame)
                    // Only DATA frames are doubled, so the handshake still completes.
                    if (info.type == PacketType.DATA) toClient.getOutputStream().write(frame)
                }
            }
        }
        val c = TestClient(port = proxy.localPort)
        c.connect()
        // Reply 2 arriving next shows reply 1's copy never reached the tun.
        assertEquals(1, c.ping(id = 1)[27].toInt())
        assertEquals(2, c.ping(id = 2)[27].toInt()) // the copies were dropped
        assertTrue(c.tun.isEmpty())
        c.handle.close()
    }

    @Test
    fun reconnectResumesTheSession() = runBlocking {
        val first = TestClient()
        first.connect()
        // Keeps the session, id, sequence and replay window for the next client.
        first.handle.closeForReconnect()

        val next = TestClient(resume = first.handle)
        next.connect()
        // One resume, so no full handshake ran.
        assertEquals(1, relay.resumedSessionCount)
        assertEquals(first.handle.sessionId, next.handle.sessionId)
        assertEquals(first.handle.assignedIp, next.handle.assignedIp)
        assertEquals(0, next.ping()[20].toInt())

        relay.dropConnections()
        waitFor { !next.handle.isConnected }
        // Dropped by the relay, the connection is repaired by resuming again.
        next.handle.repairConnection()
        assertEquals(2, relay.resumedSessionCount)
        assertEquals(0, next.ping()[20].toInt())

        // A session the relay does not know: refused, then a full handshake and login.
        val unknown = TestClient(resume = next.handle) { it.copy(existingSessionId = 12345) }
        unknown.connect()
        // The count stays 2: the unknown id was refused and a new session was made.
        assertEquals(2, relay.resumedSessionCount)
        assertNotEquals(12345, unknown.handle.sessionId)
        next.handle.close()
        unknown.handle.close()
    }

    @Test
    fun udpPathConfirmsSleepsWakesAndMigrates() = runBlocking {
        val udpSockets = mutableListOf<DatagramSocket>()
        val c = TestClient(udp = true) { it.copy(onUdpSocketCreated = { s -> udpSockets += s }) }
        c.connect()
        waitFor { c.udpState == UdpProbeState.CONFIRMED }
        assertEquals(0, c.ping()[20].toInt()) // sent over UDP now

        assertTrue(c.handle.migrateNetwork(null).success)
        // With answers off, the next migration's probes time out.
        relay.answerUdpProbes = false
        delay(300) // late answers to the first migration's probes
        val failed = c.handle.migrateNetwork(null)
        assertEquals(false to "probe_timeout", failed.success to failed.reasonCode)
        val metrics = c.handle.migrationMetricsSnapshot()
        // Two attempts, one success and one failure give a success rate of 0.5.
        assertEquals(listOf(2L, 1L, 1L), listOf(metrics.attempts, metrics.successes, metrics.failures))
        assertEquals(0.5, metrics.successRate, 0.0)
        assertTrue(metrics.lastLatencyMs!! >= 0)

        // Unanswered probes put UDP to sleep, so traffic falls back to TCP.
        waitFor(8000) { c.udpState == UdpProbeState.SLEEPING }
        assertEquals(0, c.ping()[20].toInt()) // back on TCP
        relay.answerUdpProbes = true
        c.handle.resumeUdpProbingIfSleeping()
        waitFor { c.udpState == UdpProbeState.CONFIRMED }
        assertEquals(3, udpSockets.size) // one per migration
        udpSockets.last().close()
        assertTrue(runCatching { c.ping() }.isFailure) // so it went over UDP
        c.handle.close()
        // Closing returns the probe state to IDLE.
        assertEquals(UdpProbeState.IDLE, c.udpState)
    }

    @Test
    fun brokeredPeersCarryPacketsDirectly() = runBlocking {
        val host = TestClient(udp = true)
        val guest = TestClient(udp = true)
        for (c in listOf(host, guest)) {
            c.connect()
            waitFor { c.udpState == UdpProbeState.CONFIRMED }
        }
        host.handle.sendControl(PacketType.REGISTER_HOST, """{"name":"box"}""")
        assertEquals(PacketType.REGISTER_HOST_RESP, host.control.poll(5, SECONDS)!!.type)
        guest.handle.sendControl(PacketType.CONNECT_TO_HOST, """{"name":"box"}""")
        // Both sides must be established before traffic can go peer to peer.
        waitFor { listOf(host, guest).all { c -> c.client.p2pSessions.values.any { it.status == P2PStatus.ESTABLISHED } } }

        guest.handle.sendPacketDataSync(icmpEcho(guest.handle.assignedIp, host.handle.assignedIp, 9), 0, 28)
        val got = host.tun.poll(5, SECONDS)!!
        // Bytes 16 to 19 hold the IPv4 destination address.
        assertEquals(host.handle.assignedIp, InetAddress.getByAddress(got.copyOfRange(16, 20)).hostAddress)
        // The relay forwarded nothing, so the packet went peer to peer.
        assertEquals(0, relay.forwardedPacketCount)

        guest.handle.close() // closing ends the guest's own session
        waitFor { guest.client.p2pSessions.isEmpty() }
        waitFor { host.client.p2pSessions.isEmpty() } // the host's ends once the guest falls silent
        host.handle.close()
    }
}
