package com.jalnevia.aethergate

import com.jalnevia.aethergate.stubs.AetherRelayStub
import com.jalnevia.aethergate.stubs.RelaySettings
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AetherClientUdpTest {
    private val relay = AetherRelayStub(RelaySettings(httpsPort = 0))
    private val policy = TunnelPowerPolicy(TunnelPowerMode.ACTIVE, 30_000, 300)

    @Before fun start() = relay.start()

    @After fun stop() = relay.stop()

    private fun udpClient() = TestClient(relay.port, relay.identityPublicKeyPem, udp = true, policy = policy)

    private fun probeState(c: TestClient) = c.handle.powerStateSnapshot().udpProbeState

    @Test
    fun udpPathConfirmsSleepsWakesAndMigrates() = runBlocking {
        val udpSockets = mutableListOf<DatagramSocket>()
        val c = TestClient(relay.port, relay.identityPublicKeyPem, true, policy = policy) { it.copy(onUdpSocketCreated = { s -> udpSockets += s }) }
        c.handle.connect("demo", "demo-pass")
        waitFor { probeState(c) == UdpProbeState.CONFIRMED }
        assertEquals(0, c.ping("10.77.0.1")[20].toInt()) // sent over UDP now

        assertTrue(c.handle.migrateNetwork(null).success)
        relay.answerUdpProbes = false
        delay(300) // answers to the first migration's probes still in flight
        val failed = c.handle.migrateNetwork(null)
        assertEquals(false to "probe_timeout", failed.success to failed.reasonCode)
        val metrics = c.handle.migrationMetricsSnapshot()
        assertEquals(listOf(2L, 1L, 1L), listOf(metrics.attempts, metrics.successes, metrics.failures))
        assertEquals(0.5, metrics.successRate, 0.0)
        assertTrue(metrics.lastLatencyMs!! >= 0)

        waitFor(8000) { probeState(c) == UdpProbeState.SLEEPING }
        assertEquals(0, c.ping("10.77.0.1")[20].toInt()) // back on TCP
        relay.answerUdpProbes = true
        c.handle.resumeUdpProbingIfSleeping()
        waitFor { probeState(c) == UdpProbeState.CONFIRMED }
        assertEquals(3, udpSockets.size) // one per migration
        udpSockets.last().close()
        assertTrue(runCatching { c.ping("10.77.0.1") }.isFailure) // confirmed: the packet takes the UDP path
        c.handle.close()
        assertEquals(UdpProbeState.IDLE, probeState(c))
    }

    @Test
    fun brokeredPeersCarryPacketsDirectly() = runBlocking {
        val host = udpClient()
        val guest = udpClient()
        for (c in listOf(host, guest)) {
            c.handle.connect("demo", "demo-pass")
            waitFor { probeState(c) == UdpProbeState.CONFIRMED }
        }
        host.handle.sendControl(PacketType.REGISTER_HOST, """{"name":"box"}""")
        assertEquals(PacketType.REGISTER_HOST_RESP, host.control.poll(5, SECONDS)!!.type)
        guest.handle.sendControl(PacketType.CONNECT_TO_HOST, """{"name":"box"}""")
        waitFor { listOf(host, guest).all { c -> c.client.p2pSessions.values.any { it.status == P2PStatus.ESTABLISHED } } }

        guest.handle.sendPacketDataSync(icmpEcho(guest.handle.assignedIp, host.handle.assignedIp, 9), 0, 28)
        val got = host.tun.poll(5, SECONDS)!!
        assertEquals(host.handle.assignedIp, InetAddress.getByAddress(got.copyOfRange(16, 20)).hostAddress)
        assertEquals(0, relay.forwardedPacketCount)

        host.handle.close() // the guest's session ends once the host falls silent
        waitFor { guest.client.p2pSessions.isEmpty() }
        guest.handle.close()
    }
}
