/*
 * Sends up to two extra rounds of migration probes, 120 ms apart, after a network migration.
 * Before each round it checks that no newer migration generation has started and that the client
 * is still connected. Any failed round stops the remaining probes.
 */
package com.jalnevia.aethergate

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class AetherClientMigrateNetworkFollowUpProbeClosure(
    private val generation: Long,
    private val client: AetherClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repeat(2) {
            delay(120L)
            if (generation != client.migrationGeneration.get() || !client.isConnected) return
            try {
                client.sendMigrationProbes()
            } catch (e: Exception) {
                Log.w("AetherClient", "Migration follow-up probe failed: ${e.message}")
                return
            }
        }
    }
}
