package com.jalnevia.featherandroid

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeatherAndroidStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = FeatherAndroidStore(context, "test").apply { clearForTests() }
    private val insert = "INSERT INTO notes (id, body) VALUES (?, ?)"

    private fun code(query: String, vararg params: String) = store.executeRql(query, params.toList()).errorCode

    @Test
    fun createInsertSelectDeleteRoundTrip() {
        assertTrue(store.executeRql("CREATE TABLE IF NOT EXISTS notes (id, body);").success)
        assertTrue(store.executeRql(insert, listOf("1", "hello")).success)
        store.executeRql(insert, listOf("2", "world"))
        val all = store.executeRql("SELECT * FROM notes")
        assertEquals(listOf("id", "body"), all.headers)
        assertEquals(listOf(listOf("1", "hello"), listOf("2", "world")), all.rows)
        assertEquals(listOf(listOf("world")), store.executeRql("SELECT body FROM notes WHERE id = ?", listOf("2")).rows)
        assertEquals(listOf(listOf("1")), store.executeRql("SELECT id FROM notes LIMIT 1").rows)
        assertTrue(store.executeRql("DELETE FROM notes WHERE id = ?", listOf("1")).success)
        assertEquals(listOf(listOf("2", "world")), store.executeRql("SELECT * FROM notes").rows)
    }

    @Test
    fun rejectsSecretsUnknownNamesSchemaChangesAndBadQueries() {
        store.executeRql("CREATE TABLE notes (id, body)")
        assertEquals("secret_rejected", code("CREATE TABLE logins (user_password)"))
        assertEquals("secret_rejected", code(insert, "1", "-----BEGIN PRIVATE KEY-----"))
        assertEquals("unknown_table", code("SELECT * FROM missing"))
        assertEquals("unknown_column", code("SELECT color FROM notes"))
        assertEquals("schema_mismatch", code("CREATE TABLE notes (id)"))
        assertEquals("invalid_query", code(insert, "1"))
        assertEquals("invalid_query", code("INSERT INTO notes (id, body) VALUES (?)", "1"))
        assertEquals("unsupported_rql", code("UPDATE notes SET id = ?", "1"))
        assertEquals("invalid_query", code("SELECT * FROM notes LIMIT x"))
        assertTrue(store.executeRql("SELECT * FROM notes").rows.isEmpty())
    }

    @Test
    fun repairsTruncatedTailAndCompactsTombstones() {
        store.executeRql("CREATE TABLE notes (id, body)")
        for (id in 1..4) store.executeRql(insert, listOf("$id", "x"))
        val file = File(context.noBackupFilesDir, "feather_android/test/tables/notes.jsonl")
        file.appendText("{\"_op\":\"insert\",\"id\":\"5")
        assertEquals(4, store.executeRql("SELECT id FROM notes").rows.size)
        file.readLines().forEach { JSONObject(it) }
        store.executeRql("DELETE FROM notes WHERE id = ?", listOf("1"))
        val before = file.length()
        store.executeRql("DELETE FROM notes WHERE id = ?", listOf("2"))
        assertTrue(file.length() < before)
        assertFalse(file.readText().contains("\"delete\""))
        assertEquals(listOf(listOf("3"), listOf("4")), store.executeRql("SELECT id FROM notes").rows)
    }
}
