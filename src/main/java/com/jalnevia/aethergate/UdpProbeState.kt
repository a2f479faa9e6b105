/*
 * Names UDP probe states, each with a lowercase wire string.
 */
package com.jalnevia.aethergate

enum class UdpProbeState(val wireValue: String) {
    IDLE("idle"),
    FAST("fast"),
    NORMAL("normal"),
    SLOW("slow"),
    SLEEPING("sleeping"),
    CONFIRMED("confirmed"),
}
