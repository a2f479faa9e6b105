package com.jalnevia.aethergate

// SKELETON: replaced by the real implementation (issue 5).
import android.content.Intent
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import java.net.DatagramSocket
import java.net.Socket

class AetherVpnService : VpnService() {
    companion object {
        var clientFactory: AetherClientFactory = object : AetherClientFactory {
            override fun create(config: AetherClientConfig): AetherClientHandle = RealAetherClientHandle(AetherClient(config))
        }
        var builderFacadeFactory: ((AetherVpnService) -> AetherVpnBuilderFacade)? = null
    }

    @Volatile internal var underlyingNetwork: Network? = null
    @Volatile internal var awaitingUnderlyingRecovery: Boolean = false
    internal var activeNetworkProvider: () -> Network? = { null }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = TODO()
    internal fun handleIncomingPacket(packet: Packet): Unit = TODO()
    internal fun writeToTun(buffer: ByteArray, offset: Int, length: Int): Unit = TODO()
    internal fun bindAndProtectSocket(socket: Socket): Unit = TODO()
    internal fun bindAndProtectDatagramSocket(socket: DatagramSocket): Unit = TODO()
    internal fun currentTunnelPowerPolicy(): TunnelPowerPolicy = TODO()
    internal fun inspectNetworkCapabilities(network: Network): NetworkCapabilities? = TODO()
    internal fun isEligibleUnderlyingNetwork(capabilities: NetworkCapabilities?): Boolean = TODO()
    internal fun handleUnderlyingNetworkCandidate(network: Network, reason: String): Unit = TODO()
    internal fun handleUnderlyingNetworkLost(network: Network): Unit = TODO()
}
