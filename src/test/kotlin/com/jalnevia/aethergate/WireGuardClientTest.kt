package com.jalnevia.aethergate

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardClientTest {
    @Test
    fun connectSendsHandshakeInitiationOverUdp() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 5_000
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
