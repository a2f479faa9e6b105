/*
 * Carries one diagnostic report as an immutable data-class value.
 */
package com.jalnevia.aethergate

/**
 * Only the first six fields are required; retry values default to zero, and the handoff, transport
 * and migration fields default to null.
 */
data class AetherDiagnosticEvent(
    val kind: String,
    val state: String,
    val reasonCode: String,
    val message: String,
    val recoverable: Boolean,
    val showModal: Boolean,
    val retryAttempt: Int = 0,
    val nextRetryMs: Long = 0L,
    val host: String = "relay.example",
    val port: Int = 51821,
    val sessionId: Int = 0,
    val statusHistory: List<String> = emptyList(),
    val handoffState: String? = null,
    val underlyingTransport: String? = null,
    val migrationSuccess: Boolean? = null,
    val migrationLatencyMs: Long? = null,
    val migrationReasonCode: String? = null
)
