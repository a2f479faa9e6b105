package com.jalnevia.aethergate

internal class AetherVpnServiceOnStartCommandClosure5x5(
    private val service: AetherVpnService,
) : () -> TunnelPowerPolicy {
    override fun invoke(): TunnelPowerPolicy = service.currentTunnelPowerPolicy()
}
