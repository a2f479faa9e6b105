package com.jalnevia.aethergate

internal object AetherClientClosure : () -> TunnelPowerPolicy {
    override fun invoke(): TunnelPowerPolicy = TunnelPowerPolicy.active()
}
