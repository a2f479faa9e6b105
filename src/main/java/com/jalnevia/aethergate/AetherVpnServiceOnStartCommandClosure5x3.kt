package com.jalnevia.aethergate

import java.net.Socket

internal class AetherVpnServiceOnStartCommandClosure5x3(
    private val service: AetherVpnService,
) : (Socket) -> Unit {
    override fun invoke(socket: Socket) {
        service.bindAndProtectSocket(socket)
    }
}
