/*
 * Groups error code strings, matching the String type of the nullable errorCode field on
 * FeatherAndroidResult.
 */
package com.jalnevia.featherandroid

object FeatherAndroidErrorCodes {
    const val UNSUPPORTED_RQL = "unsupported_rql"
    const val UNKNOWN_TABLE = "unknown_table"
    const val UNKNOWN_COLUMN = "unknown_column"
    const val SCHEMA_MISMATCH = "schema_mismatch"
    const val INVALID_QUERY = "invalid_query"
    const val IO_FAILURE = "io_failure"
    const val CORRUPT_RECORD = "corrupt_record"
    const val SECRET_REJECTED = "secret_rejected"
}
