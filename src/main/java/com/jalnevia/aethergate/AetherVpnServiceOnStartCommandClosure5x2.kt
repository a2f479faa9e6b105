package com.jalnevia.aethergate

internal class AetherVpnServiceOnStartCommandClosure5x2(
    private val service: AetherVpnService,
) : (ByteArray, Int, Int) -> Unit {
    override fun invoke(buffer: ByteArray, offset: Int, length: Int) {
        service.writeToTun(buffer, offset, length)
    }
}
