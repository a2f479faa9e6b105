/*
 * Runs a block on a new thread named "AetherGateIdentityFetch", started at once.
 */
package com.jalnevia.aethergate

internal object MainActivityBackgroundRunnerClosure : (() -> Unit) -> Unit {
    override fun invoke(block: () -> Unit) { Thread({ block() }, "AetherGateIdentityFetch").start() }
}
