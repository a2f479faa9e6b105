/*
 * Bundles the inputs for creating a client: endpoint, receive and socket callbacks, identity
 * pinning options, optional prior session state, a UDP data path switch and a power policy
 * supplier.
 */
package com.jalnevia.aethergate

import java.net.DatagramSocket
import java.net.Socket

data class AetherClientConfig(
    val host: String,
    val port: Int,
    val onPacketReceived: (Packet) -> Unit,
    val onTunData: ((ByteArray, Int, Int) -> Unit)?,
    val onSocketCreated: (Socket) -> Unit,
    val onUdpSocketCreated: (DatagramSocket) -> Unit,
    val serverIdentityPin: String?,
    val allowUnpinnedIdentity: Boolean,
    val existingSession: CryptoSession?,
    val existingSessionId: Int,
    val existingSendSeq: Long,
    val existingReplayWindow: ReplayProtection?,
    val enableUdpDataPath: Boolean,
    val powerPolicyProvider: () -> TunnelPowerPolicy
)
