package com.jalnevia.aethergate

import com.jalnevia.aethergate.stubs.AetherRelayStub
import com.jalnevia.aethergate.stubs.RelaySettings
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A client on the relay stand-in, keeping what it hands to its callbacks. */
internal class TestClient(
    port: Int,
    pin: String?,
    udp: Boolean = false,
    resume: AetherClientHandle? = null,
    policy: TunnelPowerPolicy = TunnelPowerPolicy.active(),
    tweak: (AetherClientConfig) -> AetherClientConfig = { it },
) {
    val tun = LinkedBlockingQueue<ByteArray>()
    val control = LinkedBlockingQueue<Packet>()
    val client = AetherClient(tweak(AetherClientConfig(
        "127.0.0.1", port, { control.add(it) }, { b, o, l -> tun.add(b.copyOfRange(o, o + l)) }, {}, {},
        pin, false, resume?.session, resume?.sessionId ?: 0, resume?.sendSeq ?: 0, resume?.replayWindow, udp, { policy },
    )))
    val handle = RealAetherClientHandle(client)

    /** Pings [to] from the assigned address and returns the destination of the next packet the tunnel gives back. */
    fun ping(to: String, id: Int = 1): ByteArray {
        assertTrue(handle.sendPacketDataSync(icmpEcho(handle.assignedIp, to, id), 0, 28))
        return tun.poll(5, SECONDS)!!
    }
}

internal fun icmpEcho(from: String, to: String, id: Int) = ByteArray(28).also {
    it[0] = 0x45; it[3] = 28; it[8] = 64; it[9] = 1; it[20] = 8; it[27] = id.toByte()
    InetAddress.getByName(from).address.copyInto(it, 12)
    InetAddress.getByName(to).address.copyInto(it, 16)
}

internal fun waitFor(ms: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        assertTrue("condition not met within $ms ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class AetherClientTest {
    private val relay = AetherRelayStub(RelaySettings(httpsPort = 0))
    private val loopback = InetAddress.getLoopbackAddress()

    @Before fun start() = relay.start()

    @After fun stop() = relay.stop()

    @Test
    fun connectCarriesStreamAndTunnelPacket() = runBlocking {
        val echo = ServerSocket(0, 1, loopback)
        thread { echo.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(5)) } }
        val c = TestClient(relay.port, relay.identityPublicKeyPem)
        c.handle.connect("demo", "demo-pass")
        assertTrue(c.handle.isConnected)
        assertEquals("10.77.0.1", c.handle.assignedGateway)
        assertEquals(listOf("0.0.0.0/0"), c.handle.assignedRoutes)
        assertTrue(c.handle.tunnelHealth.isReadyForFullTunnel)

        val got = LinkedBlockingQueue<ByteArray>()
        c.handle.registerStream(7) { got.add(it) }
        assertTrue(c.handle.openStream("127.0.0.1", echo.localPort, 7))
        assertTrue(c.handle.sendStreamDataSync(7, "hello".toByteArray(), 0, 5))
        assertEquals("hello", String(got.poll(5, SECONDS)!!))
        assertEquals(0, got.poll(5, SECONDS)!!.size) // the echo server closed: STREAM_CLOSE

        val reply = c.ping("10.77.0.1")
        assertEquals(0, reply[20].toInt()) // echo reply
        assertEquals("10.77.0.1", InetAddress.getByAddress(reply.copyOfRange(12, 16)).hostAddress)
        c.handle.close()
        assertTrue(!c.handle.isConnected && !c.handle.sendPacketDataSync(reply, 0, reply.size))
    }

    @Test
    fun refusedLoginAndWrongIdentityFailWithTheirReason() = runBlocking {
        fun failure(pin: String?, password: String) = runCatching {
            runBlocking { TestClient(relay.port, pin).handle.connect("demo", password) }
        }.exceptionOrNull()!!.message!!
        assertTrue(failure(relay.identityPublicKeyPem, "wrong").startsWith("authentication failed"))
        assertTrue(failure(String(CryptoSession().publicBytes), "demo-pass").startsWith("server identity verification failed"))
        assertTrue(failure(null, "demo-pass").startsWith("server identity verification failed"))
    }

    @Test
    fun replayedFrameIsDropped() = runBlocking {
        // A man in the middle that sends the relay's first DATA frame twice.
        val proxy = ServerSocket(0, 1, loopback)
        thread {
            val toClient = proxy.accept()
            val toRelay = Socket(loopback, relay.port)
            thread { runCatching { toClient.getInputStream().copyTo(toRelay.getOutputStream()) } }
            val input = DataInputStream(toRelay.getInputStream())
            var replayed = false
            runCatching {
                while (true) {
                    val header = ByteArray(Packet.HEADER_SIZE).also { input.readFully(it) }
                    val info = Packet.parseHeader(header)!!
                    val frame = header + ByteArray(info.length).also { input.readFully(it) }
                    toClient.getOutputStream().write(frame)
                    if (info.type == PacketType.DATA && !replayed) toClient.getOutputStream().write(frame).also { replayed = true }
                }
            }
        }
        val c = TestClient(proxy.localPort, relay.identityPublicKeyPem)
        c.handle.connect("demo", "demo-pass")
        assertEquals(1, c.ping("10.77.0.1", id = 1)[27].toInt())
        assertEquals(2, c.ping("10.77.0.1", id = 2)[27].toInt()) // the copy of reply 1 came first and was dropped
        assertTrue(c.tun.isEmpty())
        c.handle.close()
    }

    @Test
    fun reconnectResumesTheSession() = runBlocking {
        val first = TestClient(relay.port, relay.identityPublicKeyPem)
        first.handle.connect("demo", "demo-pass")
        first.handle.closeForReconnect()

        val next = TestClient(relay.port, relay.identityPublicKeyPem, resume = first.handle)
        next.handle.connect("demo", "demo-pass")
        assertEquals(1, relay.resumedSessionCount)
        assertEquals(first.handle.sessionId, next.handle.sessionId)
        assertEquals(first.handle.assignedIp, next.handle.assignedIp)
        assertEquals(0, next.ping("10.77.0.1")[20].toInt())

        relay.dropConnections()
        waitFor { !next.handle.isConnected }
        next.handle.repairConnection()
        assertEquals(2, relay.resumedSessionCount)
        assertEquals(0, next.ping("10.77.0.1")[20].toInt())

        // A session the relay does not know: refused, then a full handshake and login.
        val unknown = TestClient(relay.port, relay.identityPublicKeyPem, resume = next.handle) { it.copy(existingSessionId = 12345) }
        unknown.handle.connect("demo", "demo-pass")
        assertEquals(2, relay.resumedSessionCount)
        assertNotEquals(12345, unknown.handle.sessionId)
        assertEquals(0, unknown.ping("10.77.0.1")[20].toInt())
        next.handle.close()
        unknown.handle.close()
    }
}
