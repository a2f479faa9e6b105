/*
 * Predicate that keeps a JSON record only when its value under whereColumn, read as text, equals
 * whereValue.
 */
package com.jalnevia.featherandroid

import org.json.JSONObject

internal class FeatherAndroidStoreReduceRecordsWhereMatchClosure(
    private val whereColumn: String,
    private val whereValue: String,
) : (JSONObject) -> Boolean {
    override fun invoke(it: JSONObject): Boolean {
        // Comparison is exact and case-sensitive; optString turns non-string values into text
        // first.
        return it.optString(whereColumn) == whereValue
    }
}
