/*
 * Outcome of one socket migration: success flag, latency in milliseconds and a reason code.
 */
package com.jalnevia.aethergate

data class SocketMigrationResult(
    val success: Boolean,
    val latencyMs: Long,
    val reasonCode: String
)
