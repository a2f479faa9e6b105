/*
 * Supplies the tunnel power policy on demand; each invocation asks the service again, caching
 * nothing.
 */
package com.jalnevia.aethergate

internal class AetherVpnServiceOnStartCommandPowerPolicyClosure(
    private val service: AetherVpnService,
) : () -> TunnelPowerPolicy {
    override fun invoke(): TunnelPowerPolicy = service.currentTunnelPowerPolicy()
}
