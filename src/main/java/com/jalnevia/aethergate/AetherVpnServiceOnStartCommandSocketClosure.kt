/*
 * Lets callers hand any TCP socket to the service's bind-and-protect step through a function
 * value.
 */
package com.jalnevia.aethergate

import java.net.Socket

internal class AetherVpnServiceOnStartCommandSocketClosure(
    private val service: AetherVpnService,
) : (Socket) -> Unit {
    override fun invoke(socket: Socket) {
        service.bindAndProtectSocket(socket)
    }
}
