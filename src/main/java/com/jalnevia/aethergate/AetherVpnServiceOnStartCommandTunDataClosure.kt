/*
 * Forwards a buffer slice, given by offset and length, to the service's writeToTun without
 * checking the bounds itself.
 */
package com.jalnevia.aethergate

internal class AetherVpnServiceOnStartCommandTunDataClosure(
    private val service: AetherVpnService,
) : (ByteArray, Int, Int) -> Unit {
    override fun invoke(buffer: ByteArray, offset: Int, length: Int) {
        service.writeToTun(buffer, offset, length)
    }
}
