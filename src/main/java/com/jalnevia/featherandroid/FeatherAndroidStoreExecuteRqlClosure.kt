/*
 * Wraps one query and its parameters as a no-argument function, so the work can be passed along
 * and run later.
 */
package com.jalnevia.featherandroid

// Parses the query and dispatches it to the matching store operation
internal class FeatherAndroidStoreExecuteRqlClosure(
    private val query: String,
    private val store: FeatherAndroidStore,
    private val params: List<String>,
) : () -> FeatherAndroidResult {
    override fun invoke(): FeatherAndroidResult {
        // The when covers all four command kinds; only Create gets no params.
        return when (val command = RqlMobileLocalParser(query).parse()) {
            is RqlCommand.Create -> store.executeCreate(command)
            is RqlCommand.Insert -> store.executeInsert(command, params)
            is RqlCommand.Select -> store.executeSelect(command, params)
            is RqlCommand.Delete -> store.executeDelete(command, params)
        }
    }
}
