/*
 * Declares the contract for a tunnel client: connection state, assigned addressing, health and
 * timing readings, and operations to connect, send packet and stream data, send control messages,
 * migrate networks and close. Implementations come from AetherClientFactory, built from an
 * AetherClientConfig.
 */
package com.jalnevia.aethergate

import android.net.Network
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.ShortBufferException

interface AetherClientHandle {
  val isConnected: Boolean
  val sessionId: Int
  val session: CryptoSession?
  val sendSeq: Long
  val replayWindow: ReplayProtection
  val assignedIp: String
  val assignedNetmask: String
  val assignedGateway: String
  val assignedDns: List<String>
  val assignedIpv6: String
  val assignedIpv6Netmask: String
  val assignedMtu: Int?
  val assignedRoutes: List<String>
  val tunnelHealth: AetherTunnelHealth
  val lastActivityAtMillis: Long
  val lastProbeSentAtMillis: Long
  val lastSuccessfulProbeAtMillis: Long

  /**
   * The password is nullable, so callers may connect without one, and the method suspends, so it
   * must be called from a coroutine.
   */
  suspend fun connect(username: String, password: String?)

  @Throws(
      IOException::class,
      InvalidAlgorithmParameterException::class,
      InvalidKeyException::class,
      BadPaddingException::class,
      IllegalBlockSizeException::class,
      ShortBufferException::class,
  )
  fun sendPacketDataSync(input: ByteArray, offset: Int, length: Int): Boolean

  suspend fun openStream(
      targetHost: String,
      targetPort: Int,
      streamId: Int,
  ): Boolean

  @Throws(
      IOException::class,
      InvalidAlgorithmParameterException::class,
      InvalidKeyException::class,
      BadPaddingException::class,
      IllegalBlockSizeException::class,
      ShortBufferException::class,
  )
  /**
   * Has the same blocking, checked-exception contract as sendPacketDataSync, but is scoped to a
   * streamId.
   */
  fun sendStreamDataSync(
      streamId: Int,
      input: ByteArray,
      offset: Int,
      length: Int,
  ): Boolean

  suspend fun sendStreamClose(streamId: Int)

  fun registerStream(id: Int, callback: (ByteArray) -> Unit)

  fun unregisterStream(id: Int)

  suspend fun sendControl(type: PacketType, payload: String?)

  fun close()

  /**
   * The network is nullable, and the outcome comes back as a SocketMigrationResult.
   */
  suspend fun migrateNetwork(network: Network?): SocketMigrationResult

  fun migrationMetricsSnapshot(): SocketMigrationMetrics

  suspend fun repairConnection()

  fun closeForReconnect()

  fun powerStateSnapshot(): AetherClientPowerSnapshot

  fun resumeUdpProbingIfSleeping()
}
