/*
 * Suspend function over a CoroutineScope whose body is empty, so invoking it returns immediately.
 */
package com.jalnevia.aethergate

import kotlinx.coroutines.CoroutineScope

internal class AetherVpnServiceStartReadingTunClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No work to do.
    }
}
