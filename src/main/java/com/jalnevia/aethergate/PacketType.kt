/*
 * Names the packet kinds carried in the header's type byte. fromInt returns the constant with that
 * value, or UNKNOWN for any value not listed, such as the gap from 0x14 to 0x1D.
 */
package com.jalnevia.aethergate

enum class PacketType(val value: Int) {
    UNKNOWN(0x00),
    HANDSHAKE_INIT(0x01),
    HANDSHAKE_RESP(0x02),
    DATA(0x03),
    KEEPALIVE(0x04),
    ERROR(0x05),
    CLOSE(0x06),
    STREAM_CLOSE(0x07),
    REGISTER_HOST(0x08),
    CONNECT_TO_HOST(0x09),
    REGISTER_HOST_RESP(0x0A),
    CONNECT_TO_HOST_RESP(0x0B),
    AUTH_LOGIN(0x0C),
    AUTH_RESP(0x0D),
    STREAM_OPEN(0x0E),
    STREAM_OPEN_RESP(0x0F),
    PADDING(0x10),
    COMPRESSED_DATA(0x11),  // Compressed data stream
    SESSION_RESUME(0x12),
    SESSION_RESUME_RESP(0x13),
    ANNOUNCE_ENDPOINT(0x1E),
    P2P_CONNECT_REQ(0x1F),
    OPENVPN_DATA(0x28),
    OPENVPN_CONTROL(0x29),
    GOAWAY(0x46),
    RTT_MEASURE(0x47),
    RTT_MEASURE_RESP(0x48),
    SPEED_SURVEY(0x49),
    SPEED_SURVEY_RESP(0x4A),
    CLIENT_UPDATE_CHECK(0x4B),
    CLIENT_NOTICE(0x4C),
    CLIENT_PORTAL_STATE_CHECK(0x4D),
    CLIENT_PORTAL_STATE(0x4E),
    CLIENT_LOCATION_CHECK(0x4F),
    CLIENT_LOCATION_LIST(0x50);

    companion object {
        /**
         * Built once from every constant; each value is distinct, so every constant has its own
         * entry.
         */
        private val map = values().associateBy(PacketType::value)
        /**
         * UNKNOWN is returned both for 0x00 and for any unlisted value, so callers cannot tell the
         * two apart.
         */
        fun fromInt(value: Int): PacketType = map[value] ?: UNKNOWN
    }
}
