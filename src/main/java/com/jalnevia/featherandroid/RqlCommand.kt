/*
 * Parsed form of each supported statement, produced by the parser; in Select, null columns mean
 * SELECT *, and a null whereColumn or limit means that clause was absent.
 */
package com.jalnevia.featherandroid

internal sealed class RqlCommand {
    data class Create(
        val table: String,
        val columns: List<String>,
    ) : RqlCommand()

    data class Insert(
        val table: String,
        val columns: List<String>,
        val placeholders: List<String>,
    ) : RqlCommand()

    data class Select(
        val table: String,
        val columns: List<String>?,
        val whereColumn: String?,
        val limit: Int?,
    ) : RqlCommand()

    data class Delete(
        val table: String,
        val whereColumn: String,
    ) : RqlCommand()
}
