/*
 * Declares one reporting call that takes a context, an endpoint and an event.
 */
package com.jalnevia.aethergate

import android.content.Context

interface AetherDiagnosticsReporter {
    fun reportAsync(context: Context, endpoint: String, event: AetherDiagnosticEvent)
}
