/*
 * Holds a query outcome as headers, string rows, message, error code and metadata.
 */
package com.jalnevia.featherandroid

data class FeatherAndroidResult(
    val success: Boolean,
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val message: String = "",
    val errorCode: String? = null,
    val metadata: Map<String, String> = emptyMap(),
) {
    /**
     * Zip pairs by position and stops at the shorter list; a repeated header keeps its last value.
     */
    fun rowsAsMaps(): List<Map<String, String>> {
        return rows.map { row -> headers.zip(row).toMap() }
    }
}
