/*
 * Wraps a pending byte-array result as a suspend function, so invoking it waits for that result.
 */
package com.jalnevia.aethergate

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class AetherClientOpenStreamStatusClosure(
    private val response: CompletableDeferred<ByteArray>,
) : suspend (CoroutineScope) -> ByteArray {
    /**
     * The scope is unused; await suspends until completion and rethrows if the deferred failed or
     * was cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray = response.await()
}
