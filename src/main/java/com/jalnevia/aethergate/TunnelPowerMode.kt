/*
 * Tunnel power modes, each carrying the lowercase string kept in wireValue.
 */
package com.jalnevia.aethergate

enum class TunnelPowerMode(val wireValue: String) {
    ACTIVE("active"),
    BACKGROUND_IDLE("background_idle"),
    QUIET_IDLE("quiet_idle")
}
