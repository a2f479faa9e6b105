/*
 * Returns the current wall-clock time in epoch milliseconds as a function value.
 */
package com.jalnevia.aethergate

internal object AetherSurfaceStateStoreResetForTestsClosure : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
