/*
 * Immutable snapshot of socket migration counts, success rate and latencies.
 */
package com.jalnevia.aethergate

data class SocketMigrationMetrics(
    val attempts: Long,
    val successes: Long,
    val failures: Long,
    val successRate: Double,
    val averageLatencyMs: Double,
    val lastLatencyMs: Long?
)
