/*
 * Keeps the addresses, routes and DNS servers it is given, plus the last MTU and proxy, for tests
 * to read; setSession, allowFamily and setUnderlyingNetworks ignore their arguments. establish()
 * must run before writePacket or readPacket, which need its channel, and readPacket gives null
 * when the receive times out or fails.
 */
package com.jalnevia.aethergate.stubs

// Stand-in for the TUN device, which Robolectric lacks: it keeps what it is given; establish() wraps one
// of two connected loopback DatagramChannels (a datagram = an IP packet), writePacket and readPacket use the other.
import android.net.Network
import android.os.ParcelFileDescriptor
import com.jalnevia.aethergate.AetherVpnBuilderFacade
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.CopyOnWriteArrayList

class TunDeviceStandIn : AetherVpnBuilderFacade {
    val addresses = CopyOnWriteArrayList<String>()
    val routes = CopyOnWriteArrayList<String>()
    val dnsServers = CopyOnWriteArrayList<String>()
    @Volatile var mtu: Int = 0
        private set
    @Volatile var httpProxy: String? = null
        private set
    @Volatile private var runSide: DatagramChannel? = null
    private var serviceSide: DatagramChannel? = null

    override fun setSession(name: String) {}

    override fun setMtu(mtu: Int) {
        this.mtu = mtu
    }

    override fun addAddress(address: String, prefixLength: Int) {
        addresses += "$address/$prefixLength"
    }

    override fun addRoute(address: String, prefixLength: Int) {
        routes += "$address/$prefixLength"
    }

    override fun addDnsServer(server: String) {
        dnsServers += server
    }

    override fun allowFamily(family: Int) {}

    override fun setHttpProxy(host: String, port: Int) {
        httpProxy = "$host:$port"
    }

    override fun setUnderlyingNetworks(networks: Array<Network>?) {}

    override fun establish(): ParcelFileDescriptor {
        val inner = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val outer = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        inner.connect(outer.localAddress)
        outer.connect(inner.localAddress)
        serviceSide = inner
        runSide = outer
        val fdField = inner.javaClass.getDeclaredField("fd").apply { isAccessible = true }
        return ParcelFileDescriptor(fdField.get(inner) as FileDescriptor)
    }

    /** A one-byte datagram wakes the service's blocked read; then both channels close. */
    fun close() {
        runCatching { runSide?.write(ByteBuffer.wrap(byteArrayOf(0))) }
        listOfNotNull(runSide, serviceSide).forEach { runCatching { it.close() } }
    }

    fun writePacket(packet: ByteArray) {
        runSide!!.write(ByteBuffer.wrap(packet))
    }

    fun readPacket(timeoutMs: Long): ByteArray? {
        val socket = runSide!!.socket().apply { soTimeout = timeoutMs.toInt() }
        val datagram = DatagramPacket(ByteArray(65_535), 65_535)
        return runCatching { socket.receive(datagram) }.map { datagram.data.copyOf(datagram.length) }.getOrNull()
    }
}
