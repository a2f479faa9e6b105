package com.jalnevia.aethergate.stubs

// STAND-IN for the TUN device, which cannot exist under Robolectric (VpnService.Builder.establish() gives null
// there). A run hands it to AetherVpnService through AetherVpnService.builderFacadeFactory. It keeps what the
// service gives it, and establish() returns a ParcelFileDescriptor over one of two connected loopback
// DatagramChannels (one datagram = one IP packet); the run uses the other channel through writePacket (a packet
// INTO the interface, what the service reads) and readPacket (a packet the service wrote to the interface).
import android.net.Network
import android.os.ParcelFileDescriptor
import com.jalnevia.aethergate.AetherVpnBuilderFacade
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.CopyOnWriteArrayList

class TunDeviceStandIn : AetherVpnBuilderFacade {
    val addresses = CopyOnWriteArrayList<String>()
    val routes = CopyOnWriteArrayList<String>()
    val dnsServers = CopyOnWriteArrayList<String>()
    @Volatile var mtu: Int = 0
        private set
    @Volatile var httpProxy: String? = null
    @Volatile var underlyingNetworks: List<Network>? = null
    @Volatile var session: String? = null
        private set
    @Volatile private var runSide: DatagramChannel? = null
    private var serviceSide: DatagramChannel? = null
    private var selector: Selector? = null

    override fun setSession(name: String) {
        session = name
    }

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

    override fun allowFamily(family: Int) {
    }

    override fun setHttpProxy(host: String, port: Int) {
        httpProxy = "$host:$port"
    }

    override fun setUnderlyingNetworks(networks: Array<Network>?) {
        underlyingNetworks = networks?.toList()
    }

    @Synchronized
    override fun establish(): ParcelFileDescriptor {
        val inner = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val outer = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        inner.connect(outer.localAddress)
        outer.connect(inner.localAddress)
        outer.configureBlocking(false)
        selector = Selector.open().also { outer.register(it, SelectionKey.OP_READ) }
        val fdField = inner.javaClass.getDeclaredField("fd").apply { isAccessible = true }
        serviceSide = inner
        runSide = outer
        return ParcelFileDescriptor(fdField.get(inner) as FileDescriptor)
    }

    /** Ends the device: a one-byte datagram wakes the service's blocked read, then both channels close. */
    fun close() {
        runCatching { runSide?.write(ByteBuffer.wrap(byteArrayOf(0))) }
        listOfNotNull(runSide, serviceSide, selector).forEach { runCatching { it.close() } }
    }

    fun writePacket(packet: ByteArray) {
        checkNotNull(runSide) { "not established" }.write(ByteBuffer.wrap(packet))
    }

    fun readPacket(timeoutMs: Long): ByteArray? {
        val channel = runSide ?: return null
        val buffer = ByteBuffer.allocate(65_535)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (channel.read(buffer) > 0) {
                return buffer.flip().let { ByteArray(it.remaining()).also { bytes -> it.get(bytes) } }
            }
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            selector!!.select(left)
            selector!!.selectedKeys().clear()
        }
    }
}
