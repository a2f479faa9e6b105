/*
 * Supplies the default tunnel power policy, which is always TunnelPowerPolicy.active().
 */
package com.jalnevia.aethergate

internal object AetherClientDefaultPowerPolicyClosure : () -> TunnelPowerPolicy {
    override fun invoke(): TunnelPowerPolicy = TunnelPowerPolicy.active()
}
