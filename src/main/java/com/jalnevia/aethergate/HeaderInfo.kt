/*
 * Immutable value bundling a packet's type, session id, sequence number and length.
 */
package com.jalnevia.aethergate

data class HeaderInfo(
    val type: PacketType,
    val sessionId: Int,
    val sequenceNumber: Long,
    val length: Int
)
