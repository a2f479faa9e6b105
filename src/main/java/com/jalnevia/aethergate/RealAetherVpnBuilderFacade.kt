/*
 * Adapts an Android VpnService.Builder to AetherVpnBuilderFacade by passing each call straight to
 * the builder. setHttpProxy is the one exception, wrapping host and port in a direct ProxyInfo.
 * The configuration calls come first and establish() finishes the setup, so the builder's own
 * rules on arguments and call order apply unchanged.
 */
package com.jalnevia.aethergate

import android.net.Network
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor

class RealAetherVpnBuilderFacade(
    private val builder: VpnService.Builder
) : AetherVpnBuilderFacade {
    override fun setSession(name: String) {
        builder.setSession(name)
    }

    override fun setMtu(mtu: Int) {
        builder.setMtu(mtu)
    }

    override fun addAddress(address: String, prefixLength: Int) {
        builder.addAddress(address, prefixLength)
    }

    override fun addRoute(address: String, prefixLength: Int) {
        builder.addRoute(address, prefixLength)
    }

    override fun addDnsServer(server: String) {
        builder.addDnsServer(server)
    }

    override fun allowFamily(family: Int) {
        builder.allowFamily(family)
    }

    @Suppress("DEPRECATION")
    override fun setUnderlyingNetworks(networks: Array<Network>?) {
        builder.setUnderlyingNetworks(networks)
    }

    override fun setHttpProxy(host: String, port: Int) {
        // The proxy is built with no exclusion list.
        builder.setHttpProxy(ProxyInfo.buildDirectProxy(host, port))
    }

    override fun establish(): ParcelFileDescriptor? {
        // A null from the builder reaches the caller unchanged.
        return builder.establish()
    }
}
