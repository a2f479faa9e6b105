/*
 * Exposes the service's packet handler as a function value, forwarding each packet unchanged.
 */
package com.jalnevia.aethergate

internal class AetherVpnServiceOnStartCommandPacketClosure(
    private val service: AetherVpnService,
) : (Packet) -> Unit {
    override fun invoke(packet: Packet) {
        service.handleIncomingPacket(packet)
    }
}
