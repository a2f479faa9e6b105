/*
 * RealAetherClientHandle exposes an AetherClient through the AetherClientHandle interface by
 * forwarding each member it overrides straight to the wrapped client, with no logic of its own.
 * Its only state is the delegate reference, so every read and call reflects the client's live
 * state. Any ordering that calls need, such as connecting before sending, is left to the delegate.
 */
package com.jalnevia.aethergate

import android.net.Network
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.ShortBufferException

/**
 * Holds no copy of any value. Swapping the delegate means building a new handle.
 */
class RealAetherClientHandle(
    private val delegate: AetherClient
) : AetherClientHandle {
    /**
     * Each getter reads the delegate afresh on every access, so callers see current values, such
     * as a session replaced after a reconnect, rather than a snapshot taken at construction.
     */
    override val session: CryptoSession? get() = delegate.session
    override val sessionId: Int get() = delegate.sessionId
    override val sendSeq: Long get() = delegate.sendSeq
    override val replayWindow: ReplayProtection get() = delegate.replayWindow
    override val isConnected: Boolean get() = delegate.isConnected
    override val assignedIp: String get() = delegate.assignedIp
    override val assignedNetmask: String get() = delegate.assignedNetmask
    override val assignedGateway: String get() = delegate.assignedGateway
    override val assignedIpv6: String get() = delegate.assignedIpv6
    override val assignedIpv6Netmask: String get() = delegate.assignedIpv6Netmask
    override val assignedMtu: Int? get() = delegate.assignedMtu
    override val assignedDns: List<String> get() = delegate.assignedDns
    override val assignedRoutes: List<String> get() = delegate.assignedRoutes
    override val tunnelHealth: AetherTunnelHealth get() = delegate.tunnelHealth
    /**
     * The delegate provides these three timestamps as functions, and they are exposed here as
     * properties. Each read calls the function again, so two reads may return different values.
     */
    override val lastActivityAtMillis: Long get() = delegate.lastActivityAtMillis()
    override val lastSuccessfulProbeAtMillis: Long get() = delegate.lastSuccessfulProbeAtMillis()
    override val lastProbeSentAtMillis: Long get() = delegate.lastProbeSentAtMillis()

    /**
     * Suspends for as long as the delegate's connect does. A null password is passed through
     * unchanged.
     */
    override suspend fun connect(username: String, password: String?) {
        delegate.connect(username, password)
    }

    override fun close() {
        delegate.close()
    }

    override fun closeForReconnect() {
        delegate.closeForReconnect()
    }

    override suspend fun repairConnection() {
        delegate.repairConnection()
    }

    override suspend fun sendControl(type: PacketType, payload: String?) {
        delegate.sendControl(type, payload)
    }

    /**
     * Kotlin has no checked exceptions, so this annotation declares them for Java callers, letting
     * Java code catch these crypto and I/O failures by type.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        ShortBufferException::class
    )
    /**
     * The offset and length are not checked here, and the delegate's Boolean result is returned
     * unchanged.
     */
    override fun sendPacketDataSync(input: ByteArray, offset: Int, length: Int): Boolean {
        return delegate.sendPacketDataSync(input, offset, length)
    }

    override suspend fun openStream(targetHost: String, targetPort: Int, streamId: Int): Boolean {
        return delegate.openStream(targetHost, targetPort, streamId)
    }

    override fun registerStream(id: Int, callback: (ByteArray) -> Unit) {
        delegate.registerStream(id, callback)
    }

    override fun unregisterStream(id: Int) {
        delegate.unregisterStream(id)
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        ShortBufferException::class
    )
    /**
     * The exception list matches sendPacketDataSync, so Java callers handle both send paths the
     * same way.
     */
    override fun sendStreamDataSync(streamId: Int, input: ByteArray, offset: Int, length: Int): Boolean {
        return delegate.sendStreamDataSync(streamId, input, offset, length)
    }

    override suspend fun sendStreamClose(streamId: Int) {
        delegate.sendStreamClose(streamId)
    }

    /**
     * A null network is passed to the delegate as-is, and its migration result is returned without
     * inspection.
     */
    override suspend fun migrateNetwork(network: Network?): SocketMigrationResult {
        return delegate.migrateNetwork(network)
    }

    override fun migrationMetricsSnapshot(): SocketMigrationMetrics {
        return delegate.migrationMetricsSnapshot()
    }

    override fun powerStateSnapshot(): AetherClientPowerSnapshot {
        return delegate.powerStateSnapshot()
    }

    override fun resumeUdpProbingIfSleeping() {
        delegate.resumeUdpProbingIfSleeping()
    }
}
