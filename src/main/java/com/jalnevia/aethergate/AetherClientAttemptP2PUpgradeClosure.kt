/*
 * Tries to upgrade the client to a direct peer-to-peer UDP path. It builds a CryptoSession from
 * the hex key, registers a P2PSessionContext in the client's shared p2pSessions map under the peer
 * address, and sends encrypted probes while waiting for that context's status to become
 * ESTABLISHED. On success it hands off to client.maintainP2P. On a 30-second timeout, a disconnect
 * or any exception, it removes the map entry.
 */
package com.jalnevia.aethergate

import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class AetherClientAttemptP2PUpgradeClosure(
    private val ip: String,
    private val port: Int,
    private val client: AetherClient,
    private val keyHex: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Log.i("AetherClient", "Attempting P2P Upgrade to $ip:$port...")

            val keyBytes = client.hexStringToByteArray(keyHex)
            val p2pSession =
                CryptoSession().apply {
                    setSessionKey(keyBytes)
                }

            val remoteAddress = InetAddress.getByName(ip)
            val target = InetSocketAddress(remoteAddress, port)

            // Reuses any context already stored for this address instead of replacing it.
            val p2pState =
                client.p2pSessions.computeIfAbsent(target) { P2PSessionContext(p2pSession) }

            p2pState.status = P2PStatus.PROBING

            val probeData = "P2P_PROBE".toByteArray(Charsets.US_ASCII)
            val startTime = System.currentTimeMillis()
            val timeout = 30000L // 30 seconds total upgrade timeout

            // A disconnect ends the loop early and falls through to the removal below.
            while (System.currentTimeMillis() - startTime < timeout && client.isConnected) {
                if (p2pState.status == P2PStatus.ESTABLISHED) {
                    Log.i("AetherClient", "P2P Established with $ip:$port. Starting Maintenance.")
                    client.maintainP2P(p2pState, remoteAddress, port)
                    // Once maintenance ends the session is left as is
                    return
                }

                // Send Probe using P2P Session Sequence
                val seq = ++p2pState.sendSeq
                // The pre-increment gives every probe a new sequence number from the context's
                // shared counter.
                val encryptedProbe = p2pSession.encryptWithSeq(probeData, seq)
                val packet =
                    Packet(
                        type = PacketType.DATA,
                        payload = encryptedProbe,
                        sessionId = 0,
                        sequenceNumber = seq,
                    )

                client.sendUdp(packet, remoteAddress, port)

                // Backoff
                val elapsed = System.currentTimeMillis() - startTime
                // Probes every 100 ms for the first 2 seconds, then every 500 ms, which gives
                // roughly 20 plus 56 probes across 30 seconds.
                val delayMs = if (elapsed < 2000L) 100L else 500L
                delay(delayMs)
            }

            if (p2pState.status != P2PStatus.ESTABLISHED) {
                Log.w("AetherClient", "P2P Probe timed out. Removing session.")
                client.p2pSessions.remove(target)
            }
        } catch (e: Exception) {
            Log.e("AetherClient", "P2P Upgrade Error", e)
            client.p2pSessions.remove(InetSocketAddress(ip, port))
        }
    }
}
