package com.jalnevia.aethergate

internal class AetherVpnServiceOnStartCommandClosure5x1(
    private val service: AetherVpnService,
) : (Packet) -> Unit {
    override fun invoke(packet: Packet) {
        service.handleIncomingPacket(packet)
    }
}
