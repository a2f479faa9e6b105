/*
 * The UDP counterpart: passes each DatagramSocket to the service's bind-and-protect step through a
 * function value.
 */
package com.jalnevia.aethergate

import java.net.DatagramSocket

internal class AetherVpnServiceOnStartCommandUdpSocketClosure(
    private val service: AetherVpnService,
) : (DatagramSocket) -> Unit {
    override fun invoke(socket: DatagramSocket) {
        service.bindAndProtectDatagramSocket(socket)
    }
}
