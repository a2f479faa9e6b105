/*
 * Predicate that answers true for a candidate network contained in the excluded set.
 */
package com.jalnevia.aethergate

import android.net.Network

internal class AetherVpnServiceResolveUnderlyingSelectionClosure(
    private val excludedNetworks: Set<Network>,
) : (Network) -> Boolean {
    override fun invoke(candidate: Network): Boolean = excludedNetworks.contains(candidate)
}
