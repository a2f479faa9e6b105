/*
 * Holds a tunnel health report whose fields may each be missing.
 */
package com.jalnevia.aethergate

import org.json.JSONObject

data class AetherTunnelHealth(
    val state: String?,
    val reasonCode: String?,
    val natEnabled: Boolean?,
    val manualConfigurationRequired: Boolean?,
    val raw: JSONObject? = null,
) {
    /**
     * A null natEnabled blocks readiness, but a null manual flag does not; state must be exactly
     * "healthy" or "ready".
     */
    val isReadyForFullTunnel: Boolean
        get() = state in setOf("healthy", "ready") && natEnabled == true && manualConfigurationRequired != true
}
