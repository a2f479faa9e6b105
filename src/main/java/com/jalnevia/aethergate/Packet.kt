/*
 * Frames tunnel messages as a fixed 25-byte big-endian header (magic, type byte, session id,
 * sequence number, payload length) followed by the payload. pack writes that layout into a new
 * array or into a caller's buffer at an offset. parseHeader reads the same layout back from the
 * start of an array without touching the payload, returning the length so a reader knows how many
 * payload bytes follow. It returns null for a short array, wrong magic or a length outside
 * 0..MAX_PACKET_SIZE, while an unlisted type byte decodes as UNKNOWN instead of failing.
 */
package com.jalnevia.aethergate

/**
 * Packet protocol for AetherGate tunnel.
 */
class Packet(
    val type: PacketType,
    val payload: ByteArray,
    val sessionId: Int = 0,
    val sequenceNumber: Long = 0L
) {
    companion object {
        val MAGIC = "AETHER04".toByteArray(Charsets.US_ASCII)
        /**
         * Header offsets: magic 0-7, type 8, session id 9-12, sequence number 13-20, payload
         * length 21-24.
         */
        const val HEADER_SIZE = 8 + 1 + 4 + 8 + 4 // 25 bytes
        /**
         * Only parseHeader checks this cap; pack writes a payload of any size.
         */
        const val MAX_PACKET_SIZE = 8 * 1024 * 1024 // 8MB

        /**
         * Parse just the header without allocating the full packet.
         * Returns null if invalid header.
         */
        fun parseHeader(data: ByteArray): HeaderInfo? {
            // Only the header has to be present, so a 25-byte prefix read from a stream is enough.
            if (data.size < HEADER_SIZE) return null

            // Verify magic
            for (i in 0 until 8) {
                if (data[i] != MAGIC[i]) return null
            }

            var offset = 8
            // Masking turns the signed byte into 0..255, so a type byte of 0x80 becomes 128 rather
            // than -128 before the lookup.
            val typeVal = data[offset++].toInt() and 0xFF

            // 4 bytes: Session ID (big-endian)
            val sessionId = ((data[offset].toInt() and 0xFF) shl 24) or
                    ((data[offset + 1].toInt() and 0xFF) shl 16) or
                    ((data[offset + 2].toInt() and 0xFF) shl 8) or
                    (data[offset + 3].toInt() and 0xFF)
            offset += 4

            // 8 bytes: Sequence Number (big-endian)
            var sequenceNumber = 0L
            for (i in 0 until 8) {
                // Each pass shifts the total left by 8 and ORs in the next byte; a first byte of
                // 0x80 or more gives a negative Long, matching what pack writes.
                sequenceNumber = (sequenceNumber shl 8) or (data[offset + i].toLong() and 0xFF)
            }
            offset += 8

            val payloadLen = ((data[offset].toInt() and 0xFF) shl 24) or
                    ((data[offset + 1].toInt() and 0xFF) shl 16) or
                    ((data[offset + 2].toInt() and 0xFF) shl 8) or
                    (data[offset + 3].toInt() and 0xFF)

            // A length whose first byte has bit 7 set comes out negative, e.g. 80 00 00 00 gives
            // Int.MIN_VALUE, and is rejected here.
            if (payloadLen < 0 || payloadLen > MAX_PACKET_SIZE) {
                return null
            }

            return HeaderInfo(
                type = PacketType.fromInt(typeVal),
                sessionId = sessionId,
                sequenceNumber = sequenceNumber,
                length = payloadLen
            )
        }
    }

    /**
     * Serialize packet to byte array.
     */
    fun pack(): ByteArray {
        val totalLen = HEADER_SIZE + payload.size
        val buffer = ByteArray(totalLen)
        pack(buffer, 0)
        return buffer
    }

    /**
     * Serialize packet to an existing buffer at offset.
     */
    fun pack(buffer: ByteArray, offset: Int): Int {
        val totalLen = HEADER_SIZE + payload.size
        // The size check comes before any write, so a buffer that is too small is left untouched.
        if (buffer.size - offset < totalLen) {
            throw IndexOutOfBoundsException("Buffer too small")
        }

        var pos = offset

        // Magic
        System.arraycopy(MAGIC, 0, buffer, pos, 8)
        pos += 8

        // Type
        buffer[pos++] = type.value.toByte()

        // Session ID (big-endian)
        buffer[pos++] = (sessionId shr 24).toByte()
        buffer[pos++] = (sessionId shr 16).toByte()
        buffer[pos++] = (sessionId shr 8).toByte()
        buffer[pos++] = sessionId.toByte()

        // Sequence Number (big-endian)
        buffer[pos++] = (sequenceNumber shr 56).toByte()
        buffer[pos++] = (sequenceNumber shr 48).toByte()
        buffer[pos++] = (sequenceNumber shr 40).toByte()
        buffer[pos++] = (sequenceNumber shr 32).toByte()
        buffer[pos++] = (sequenceNumber shr 24).toByte()
        buffer[pos++] = (sequenceNumber shr 16).toByte()
        buffer[pos++] = (sequenceNumber shr 8).toByte()
        buffer[pos++] = sequenceNumber.toByte()

        val payloadLen = payload.size
        buffer[pos++] = (payloadLen shr 24).toByte()
        buffer[pos++] = (payloadLen shr 16).toByte()
        buffer[pos++] = (payloadLen shr 8).toByte()
        buffer[pos++] = payloadLen.toByte()

        // Payload
        System.arraycopy(payload, 0, buffer, pos, payload.size)

        // The returned count lets a caller advance its offset when packing several packets into
        // one buffer.
        return totalLen
    }
}
