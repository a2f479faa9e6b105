/*
 * Abstracts the configuration of a VPN interface behind calls that set addressing, routing, DNS
 * and proxy, ending with establish, which returns the tunnel file descriptor or null.
 */
package com.jalnevia.aethergate

import android.net.Network
import android.os.ParcelFileDescriptor

interface AetherVpnBuilderFacade {
    fun setSession(name: String)
    fun setMtu(mtu: Int)
    fun addAddress(address: String, prefixLength: Int)
    fun addRoute(address: String, prefixLength: Int)
    fun addDnsServer(server: String)
    fun allowFamily(family: Int)
    fun setHttpProxy(host: String, port: Int)
    fun setUnderlyingNetworks(networks: Array<Network>?)
    fun establish(): ParcelFileDescriptor?
}
