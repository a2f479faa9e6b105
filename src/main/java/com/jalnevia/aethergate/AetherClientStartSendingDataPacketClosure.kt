/*
 * Unwraps a data-channel receive result, giving the packet, or null when the channel is closed or
 * failed.
 */
package com.jalnevia.aethergate

import kotlinx.coroutines.channels.ChannelResult

internal class AetherClientStartSendingDataPacketClosure : suspend (ChannelResult<Packet>) -> Packet? {
    override suspend fun invoke(result: ChannelResult<Packet>): Packet? = result.getOrNull()
}
