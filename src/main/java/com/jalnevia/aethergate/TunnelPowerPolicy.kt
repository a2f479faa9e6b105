/*
 * Bundles a power mode with TCP and UDP keepalive intervals in milliseconds; the companion presets
 * lengthen both intervals from active to quiet idle.
 */
package com.jalnevia.aethergate

data class TunnelPowerPolicy(
    val mode: TunnelPowerMode,
    val tcpKeepaliveIntervalMs: Long,
    val udpKeepaliveIntervalMs: Long,
    val allowUdpProbing: Boolean = true,
) {
    companion object {
        /**
         * TCP goes 30s, 45s, 60s and UDP 15s, 20s, 25s across presets, all leaving UDP probing
         * allowed.
         */
        fun active(): TunnelPowerPolicy = TunnelPowerPolicy(
            mode = TunnelPowerMode.ACTIVE,
            tcpKeepaliveIntervalMs = 30_000,
            udpKeepaliveIntervalMs = 15_000,
        )

        fun backgroundIdle(): TunnelPowerPolicy = TunnelPowerPolicy(
            mode = TunnelPowerMode.BACKGROUND_IDLE,
            tcpKeepaliveIntervalMs = 45_000,
            udpKeepaliveIntervalMs = 20_000,
        )

        fun quietIdle(): TunnelPowerPolicy = TunnelPowerPolicy(
            mode = TunnelPowerMode.QUIET_IDLE,
            tcpKeepaliveIntervalMs = 60_000,
            udpKeepaliveIntervalMs = 25_000,
        )
    }
}
