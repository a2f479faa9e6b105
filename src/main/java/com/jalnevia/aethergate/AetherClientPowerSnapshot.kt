/*
 * Value type returned by AetherClientHandle.powerStateSnapshot, holding the power mode, keepalive
 * intervals and probe state.
 */
package com.jalnevia.aethergate

data class AetherClientPowerSnapshot(
    val mode: TunnelPowerMode,
    val tcpKeepaliveIntervalMs: Long,
    val udpKeepaliveIntervalMs: Long,
    val udpProbeState: UdpProbeState,
)
