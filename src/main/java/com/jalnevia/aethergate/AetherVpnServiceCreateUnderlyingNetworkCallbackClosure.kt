/*
 * Filters Android network callbacks and forwards them to AetherVpnService, which picks or drops
 * the VPN's underlying network. onAvailable has to look up the capabilities itself, while
 * onCapabilitiesChanged is handed them. Both check eligibility before doing anything, and both
 * read the service's underlyingNetwork; the capabilities path also reads
 * awaitingUnderlyingRecovery. The source string only labels log lines.
 */
package com.jalnevia.aethergate

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

class AetherVpnServiceCreateUnderlyingNetworkCallbackClosure(
    private val source: String,
    private val service: AetherVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.i("AetherVPN", "Network Available ($source): $network")
        // onAvailable receives no capabilities, so they are queried through the service before the
        // eligibility check.
        val networkCapabilities = service.inspectNetworkCapabilities(network)
        if (!service.isEligibleUnderlyingNetwork(networkCapabilities)) {
            Log.i("AetherVPN", "Ignoring non-eligible underlying network callback for $network from $source")
            return
        }
        service.handleUnderlyingNetworkCandidate(network, "network_available")
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        if (!service.isEligibleUnderlyingNetwork(networkCapabilities)) {
            // A network that stops being eligible is treated as lost only if it is the current
            // underlying network; other networks are ignored silently.
            if (service.underlyingNetwork == network) {
                service.handleUnderlyingNetworkLost(network)
            }
            return
        }
        // Eligible networks that are neither the active nor the current one are passed on only
        // while the service awaits recovery, so unrelated networks' updates cause no switch.
        if (
            network == service.activeNetworkProvider() ||
            network == service.underlyingNetwork ||
            service.awaitingUnderlyingRecovery
        ) {
            service.handleUnderlyingNetworkCandidate(network, "network_capabilities")
        }
    }

    override fun onLost(network: Network) {
        Log.i("AetherVPN", "Network Lost ($source): $network")
        // Every loss is forwarded, even for a network that is not the current one.
        service.handleUnderlyingNetworkLost(network)
    }
}
