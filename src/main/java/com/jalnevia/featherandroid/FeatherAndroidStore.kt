/*
 * A small file-backed table store that keeps each table as a JSON schema file plus an append-only
 * JSON-lines log of insert records and delete tombstones. executeRql holds both this object's
 * monitor and an exclusive lock on store.lock while it runs FeatherAndroidStoreExecuteRqlClosure,
 * and it turns the exceptions thrown below into failure results with error codes. Reads replay the
 * log and drop rows matched by later tombstones. Writes append one line and may then compact the
 * log, rewriting it through a temp file and a rename.
 */
package com.jalnevia.featherandroid

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FeatherAndroidStore(
    context: Context,
    databaseName: String
) {
    /**
     * The name must pass normalizeIdentifier, so an invalid name throws IllegalArgumentException
     * from the constructor. noBackupFilesDir keeps the data out of Android Auto Backup.
     */
    private val databaseDir: File = File(context.noBackupFilesDir, "feather_android/${normalizeIdentifier(databaseName, "databaseName")}")
    private val schemasDir: File = File(databaseDir, "schemas")
    private val tablesDir: File = File(databaseDir, "tables")
    private val lockFile: File = File(databaseDir, "store.lock")

    init {
        ensureDirectories()
    }

    /**
     * The monitor serializes threads that share this instance, and the file lock covers other
     * store instances on the same directory. The specific exceptions are caught before
     * IllegalArgumentException, so if any of them extend it they still get their own code.
     */
    @Synchronized
    fun executeRql(query: String, params: List<String> = emptyList()): FeatherAndroidResult {
        return try {
            withStoreLock(FeatherAndroidStoreExecuteRqlClosure(query, this, params))
        } catch (error: SecretRejectedException) {
            failure("secret_rejected", error.message ?: "Android Feather rejected secret data")
        } catch (error: UnknownTableException) {
            failure("unknown_table", error.message ?: "Android Feather table is missing")
        } catch (error: UnknownColumnException) {
            failure("unknown_column", error.message ?: "Android Feather column is missing")
        } catch (error: SchemaMismatchException) {
            failure("schema_mismatch", error.message ?: "Android Feather schema mismatch")
        } catch (error: UnsupportedRqlException) {
            failure("unsupported_rql", error.message ?: "Unsupported Android Feather RQL statement")
        } catch (error: IllegalArgumentException) {
            failure("invalid_query", error.message ?: "Android Feather RQL failed")
        } catch (error: JSONException) {
            failure("corrupt_record", error.message ?: "Android Feather record is corrupt")
        } catch (error: IOException) {
            failure("io_failure", error.message ?: "Android Feather storage failed")
        }
    }

    /**
     * This deletes the lock file too, so ensureDirectories must recreate the empty layout for
     * later calls.
     */
    @Synchronized
    fun clearForTests() {
        databaseDir.deleteRecursively()
        ensureDirectories()
    }

    /**
     * A repeated CREATE succeeds only if the column lists are equal, and list equality depends on
     * order: [a, b] against a stored [b, a] throws schema_mismatch. createNewFile leaves an
     * existing log untouched.
     */
    internal fun executeCreate(command: RqlCommand.Create): FeatherAndroidResult {
        rejectSecretFields(command.columns)
        val schemaFile = schemaFile(command.table)
        if (schemaFile.exists()) {
            val existingColumns = readSchema(command.table)
            if (existingColumns != command.columns) {
                throw SchemaMismatchException("Android Feather table '${command.table}' already has a different schema")
            }
        } else {
            writeSchema(command.table, command.columns)
        }
        tableFile(command.table).createNewFile()
        return ok(metadata = mapOf("schemaVersion" to SCHEMA_VERSION.toString()))
    }

    /**
     * The secret-name check runs before ensureKnownColumns, so a secret-looking column on a
     * missing table reports secret_rejected rather than unknown_table. For example, (a, b) VALUES
     * (?, ?) bound to ["x"] fails on the second count check.
     */
    internal fun executeInsert(command: RqlCommand.Insert, params: List<String>): FeatherAndroidResult {
        rejectSecretFields(command.columns)
        if (command.placeholders.any { it != "?" } || command.placeholders.size != command.columns.size) {
            return failure("invalid_query", "INSERT placeholders must match inserted columns")
        }
        if (params.size != command.columns.size) {
            return failure("invalid_query", "INSERT placeholders must match bound values")
        }
        rejectSecretValues(params)
        ensureKnownColumns(command.table, command.columns)
        val record = JSONObject()
            .put("_op", "insert")
            .put("_row_id", UUID.randomUUID().toString())
            .put("_created_at_ms", System.currentTimeMillis())
        // Values are stored by position. Schema columns left out of the INSERT are absent from the
        // record and later read back as "".
        command.columns.forEachIndexed { index, column ->
            record.put(column, params[index])
        }
        appendRecord(command.table, record)
        // The size and tombstone check runs after every append, so compaction is triggered by
        // writes only.
        compactIfNeeded(command.table)
        return ok()
    }

    internal fun executeSelect(command: RqlCommand.Select, params: List<String>): FeatherAndroidResult {
        // Without WHERE, params are ignored, and bound values here are not screened for secrets.
        if (command.whereColumn != null && params.size != 1) {
            return failure("invalid_query", "SELECT WHERE requires one bound value")
        }
        val schema = readSchema(command.table)
        // A null column list means all schema columns, in schema order.
        val selectedColumns = command.columns ?: schema
        rejectSecretFields(selectedColumns + listOfNotNull(command.whereColumn))
        ensureKnownColumns(command.table, selectedColumns + listOfNotNull(command.whereColumn))

        // optString returns "" for a missing key, so WHERE c = "" also matches rows that never set
        // c. A negative limit makes take throw IllegalArgumentException, which is reported as
        // invalid_query.
        val rows = currentRows(command.table)
            .filter { row ->
                command.whereColumn == null || row.optString(command.whereColumn) == params.firstOrNull().orEmpty()
            }
            .take(command.limit ?: Int.MAX_VALUE)
            .map { row -> selectedColumns.map { column -> row.optString(column, "") } }
        return ok(headers = selectedColumns, rows = rows)
    }

    /**
     * Nothing is removed from disk here. The tombstone only hides matching rows when the log is
     * replayed, until compaction drops both.
     */
    internal fun executeDelete(command: RqlCommand.Delete, params: List<String>): FeatherAndroidResult {
        if (params.size != 1) {
            return failure("invalid_query", "DELETE WHERE requires one bound value")
        }
        rejectSecretFields(listOf(command.whereColumn))
        rejectSecretValues(params)
        ensureKnownColumns(command.table, listOf(command.whereColumn))
        val tombstone = JSONObject()
            .put("_op", "delete")
            .put("_deleted_at_ms", System.currentTimeMillis())
            .put("where_column", command.whereColumn)
            .put("where_value", params[0])
        appendRecord(command.table, tombstone)
        compactIfNeeded(command.table)
        return ok()
    }

    private fun currentRows(table: String): List<JSONObject> {
        // A select can therefore rewrite the table file when its tail needs repair.
        return reduceRecords(readRecords(table, repairTruncatedTail = true))
    }

    /**
     * Records are replayed in file order, so a tombstone hides only rows appended before it, and a
     * later insert with the same value survives.
     */
    private fun reduceRecords(records: List<JSONObject>): List<JSONObject> {
        val rows = mutableListOf<JSONObject>()
        for (record in records) {
            // Lines without _op count as inserts, and any other _op value is skipped.
            when (record.optString("_op", "insert")) {
                "insert" -> rows.add(record)
                "delete" -> {
                    val column = record.optString("where_column")
                    val value = record.optString("where_value")
                    rows.removeAll(FeatherAndroidStoreReduceRecordsWhereMatchClosure(column, value))
                }
            }
        }
        return rows
    }

    /**
     * The closure collects parsed records and kept lines and sets the shared flag. The file is
     * rewritten from validLines only when the caller asked for repair and the flag is true.
     */
    private fun readRecords(table: String, repairTruncatedTail: Boolean): List<JSONObject> {
        val file = tableFile(table)
        if (!file.exists()) {
            return emptyList()
        }
        val records = mutableListOf<JSONObject>()
        val validLines = mutableListOf<String>()
        val repaired = AtomicReference<Boolean?>(false)
        file.forEachLine(StandardCharsets.UTF_8, FeatherAndroidStoreReadRecordsClosure(records, validLines, repaired))
        if (repairTruncatedTail && repaired.get() == true) {
            writeLinesAtomic(file, validLines)
        }
        return records
    }

    // Rewrites the table without tombstones once it is too large or holds too many deletes.
    private fun compactIfNeeded(table: String) {
        val file = tableFile(table)
        if (!file.exists()) {
            return
        }
        val allRecords = readRecords(table, repairTruncatedTail = true)
        val insertCount = allRecords.count { it.optString("_op", "insert") == "insert" }
        val deleteCount = allRecords.count { it.optString("_op") == "delete" }
        val oversized = file.length() > COMPACTION_SIZE_BYTES
        // With 8 inserts and 3 deletes, 300 > 8*25 = 200, so the log is compacted; with 2 deletes,
        // 200 > 200 is false. With no inserts, maxOf gives 1, so a single delete (100 > 25)
        // compacts.
        val tombstoneHeavy = deleteCount > 0 && deleteCount * 100 > maxOf(insertCount, 1) * TOMBSTONE_COMPACTION_PERCENT
        if (!oversized && !tombstoneHeavy) {
            return
        }
        // The row is copied through toString so put does not change the replayed objects. The
        // _row_id and _created_at_ms values are kept, and _op is set to insert.
        val compacted = reduceRecords(allRecords).map { row ->
            JSONObject(row.toString()).put("_op", "insert").toString()
        }
        writeLinesAtomic(file, compacted)
    }

    private fun appendRecord(table: String, record: JSONObject) {
        val file = tableFile(table)
        file.parentFile?.mkdirs()
        // The append is not atomic. An interrupted write can leave a partial last line, which is
        // the case repairTruncatedTail handles on later reads.
        file.appendText(record.toString() + "\n", StandardCharsets.UTF_8)
    }

    private fun ensureKnownColumns(table: String, columns: List<String>) {
        // The schema is read from disk on each check, so a table that was never created throws
        // UnknownTableException.
        val known = readSchema(table).toSet()
        val unknown = columns.filterNot { it in known }
        if (unknown.isNotEmpty()) {
            throw UnknownColumnException("Unknown Android Feather column(s): ${unknown.joinToString(", ")}")
        }
    }

    private fun readSchema(table: String): List<String> {
        val file = schemaFile(table)
        if (!file.exists()) {
            throw UnknownTableException("Android Feather table '$table' has not been created")
        }
        // Malformed JSON throws JSONException, reported as corrupt_record. A stored column that
        // fails normalization throws IllegalArgumentException, reported as invalid_query.
        val payload = JSONObject(file.readText(StandardCharsets.UTF_8))
        if (payload.optInt("schema_version", -1) != SCHEMA_VERSION) {
            throw SchemaMismatchException("Android Feather table '$table' uses an unsupported schema version")
        }
        if (payload.optString("rql_contract", "") != RQL_CONTRACT) {
            throw SchemaMismatchException("Android Feather table '$table' uses an unsupported RQL contract")
        }
        val columns = payload.optJSONArray("columns") ?: throw SchemaMismatchException("Android Feather table '$table' has no schema")
        return List(columns.length()) { index -> normalizeIdentifier(columns.optString(index), "column") }
    }

    private fun writeSchema(table: String, columns: List<String>) {
        val schema = JSONObject()
            .put("schema_version", SCHEMA_VERSION)
            .put("rql_contract", RQL_CONTRACT)
            .put("columns", JSONArray(columns))
        writeTextAtomic(schemaFile(table), schema.toString())
    }

    private fun rejectSecretFields(fields: List<String>) {
        // The match is a case-insensitive substring match: "AccessToken" becomes "accesstoken",
        // contains "token", and is rejected. Only the first offending field is named.
        val rejected = fields.firstOrNull { field ->
            val normalized = field.lowercase(Locale.US)
            SECRET_FIELD_MARKERS.any { marker -> normalized.contains(marker) }
        }
        if (rejected != null) {
            throw SecretRejectedException("Android Feather field '$rejected' is not allowed for non-secret storage")
        }
    }

    private fun rejectSecretValues(values: List<String>) {
        if (values.any { value -> SECRET_VALUE_MARKERS.any { marker -> value.contains(marker, ignoreCase = true) } }) {
            throw SecretRejectedException("Android Feather rejected secret-like payload")
        }
    }

    private fun schemaFile(table: String): File = File(schemasDir, "$table.json")

    private fun tableFile(table: String): File = File(tablesDir, "$table.jsonl")

    private fun ensureDirectories() {
        schemasDir.mkdirs()
        tablesDir.mkdirs()
        lockFile.parentFile?.mkdirs()
        lockFile.createNewFile()
    }

    private fun <T> withStoreLock(block: () -> T): T {
        ensureDirectories()
        // channel.lock() blocks until the exclusive lock is free. Both use blocks release the lock
        // and close the channel even when block throws, and return exits withStoreLock directly.
        RandomAccessFile(lockFile, "rw").channel.use { channel ->
            channel.lock().use {
                return block()
            }
        }
    }

    private fun writeTextAtomic(file: File, text: String) {
        writeLinesAtomic(file, listOf(text), appendTrailingNewline = false)
    }

    private fun writeLinesAtomic(file: File, lines: List<String>, appendTrailingNewline: Boolean = true) {
        file.parentFile?.mkdirs()
        // The temp file sits in the target's own directory, so the rename does not cross
        // filesystems.
        val temp = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.tmp")
        // The trailing newline makes the next appendRecord start on its own line. An empty list
        // writes an empty file.
        val text = if (appendTrailingNewline && lines.isNotEmpty()) {
            lines.joinToString(separator = "\n") + "\n"
        } else {
            lines.joinToString(separator = "\n")
        }
        temp.writeText(text, StandardCharsets.UTF_8)
        // If the first rename fails, the target is deleted and the rename retried. Between those
        // two steps the file is briefly absent.
        if (!temp.renameTo(file)) {
            if (file.exists() && !file.delete()) {
                temp.delete()
                throw IOException("Unable to replace ${file.name}")
            }
            if (!temp.renameTo(file)) {
                temp.delete()
                throw IOException("Unable to install ${file.name}")
            }
        }
    }

    private fun ok(
        headers: List<String> = emptyList(),
        rows: List<List<String>> = emptyList(),
        metadata: Map<String, String> = emptyMap()
    ): FeatherAndroidResult = FeatherAndroidResult(true, headers, rows, "OK", metadata = metadata)

    private fun failure(
        code: String,
        message: String,
        metadata: Map<String, String> = emptyMap()
    ): FeatherAndroidResult = FeatherAndroidResult(false, errorCode = code, message = message, metadata = metadata)

    companion object {
        // This value is written into every schema and must match when the schema is read back.
        const val RQL_CONTRACT = "RQL_MOBILE_LOCAL_V1"

        private const val SCHEMA_VERSION = 1
        private const val TOMBSTONE_COMPACTION_PERCENT = 25
        // The limit is 1 MiB, compared with the log's length right after an append.
        private const val COMPACTION_SIZE_BYTES = 1_048_576L
        // A name starts with a letter or underscore and has at most 81 characters.
        private val IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]{0,80}")

        private val SECRET_FIELD_MARKERS = listOf(
            "password",
            "secret",
            "token",
            "credential",
            "private_key",
            "client_key",
            "certificate",
            "profile_body",
            "ovpn_body",
            "admin_password"
        )

        private val SECRET_VALUE_MARKERS = listOf(
            "-----BEGIN ",
            "-----END ",
            "<key>",
            "</key>",
            "<cert>",
            "</cert>",
            "auth-user-pass",
            "setenv UV_PASSWORD"
        )

        fun normalizeIdentifier(value: String, fieldName: String): String {
            // removeSurrounding strips a pair only when both ends match: " `users` " becomes
            // "users", but "`users" keeps its backtick and fails the regex, throwing
            // IllegalArgumentException.
            val normalized = value.trim().removeSurrounding("`").removeSurrounding("\"")
            require(IDENTIFIER.matches(normalized)) { "Invalid Android Feather $fieldName" }
            return normalized
        }
    }
}
