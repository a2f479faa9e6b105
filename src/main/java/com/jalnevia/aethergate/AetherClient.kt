package com.jalnevia.aethergate

// SKELETON: replaced by the real implementation (issue 3, 4).
import android.net.Network
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class AetherClient(private val config: AetherClientConfig) {
    var session: CryptoSession = config.existingSession ?: CryptoSession()
    var sessionId: Int = config.existingSessionId
    var sendSeq: Long = config.existingSendSeq
    var replayWindow: ReplayProtection = config.existingReplayWindow ?: ReplayProtection()
    @Volatile var isConnected: Boolean = false
    var assignedIp: String = ""
    var assignedNetmask: String = ""
    var assignedGateway: String = ""
    var assignedIpv6: String = ""
    var assignedIpv6Netmask: String = ""
    var assignedMtu: Int? = null
    var assignedDns: List<String> = emptyList()
    var assignedRoutes: List<String> = emptyList()
    var tunnelHealth: AetherTunnelHealth = AetherTunnelHealth(null, null, null, null)
    val p2pSessions = ConcurrentHashMap<InetSocketAddress, P2PSessionContext>()
    val migrationGeneration = AtomicLong(0)

    fun lastActivityAtMillis(): Long = TODO()
    fun lastSuccessfulProbeAtMillis(): Long = TODO()
    fun lastProbeSentAtMillis(): Long = TODO()
    suspend fun connect(username: String, password: String?): Unit = TODO()
    fun close(): Unit = TODO()
    fun closeForReconnect(): Unit = TODO()
    suspend fun repairConnection(): Unit = TODO()
    suspend fun sendControl(type: PacketType, payload: String?): Unit = TODO()
    fun sendPacketDataSync(input: ByteArray, offset: Int, length: Int): Boolean = TODO()
    suspend fun openStream(targetHost: String, targetPort: Int, streamId: Int): Boolean = TODO()
    fun registerStream(id: Int, callback: (ByteArray) -> Unit): Unit = TODO()
    fun unregisterStream(id: Int): Unit = TODO()
    fun sendStreamDataSync(streamId: Int, input: ByteArray, offset: Int, length: Int): Boolean = TODO()
    suspend fun sendStreamClose(streamId: Int): Unit = TODO()
    suspend fun migrateNetwork(network: Network?): SocketMigrationResult = TODO()
    fun migrationMetricsSnapshot(): SocketMigrationMetrics = TODO()
    fun powerStateSnapshot(): AetherClientPowerSnapshot = TODO()
    fun resumeUdpProbingIfSleeping(): Unit = TODO()
    fun hexStringToByteArray(hex: String): ByteArray = TODO()
    suspend fun maintainP2P(context: P2PSessionContext, address: InetAddress, port: Int): Unit = TODO()
    fun sendUdp(packet: Packet, address: InetAddress, port: Int): Unit = TODO()
    fun sendMigrationProbes(): Unit = TODO()
}
