/*
 * Fills caller-owned lists and a repair flag, serving as a per-line callback while stored records
 * are read.
 */
package com.jalnevia.featherandroid

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException
import org.json.JSONObject

// Collects each parseable line; an unparseable line marks the file for repair
internal class FeatherAndroidStoreReadRecordsClosure(
    private val records: MutableList<JSONObject>,
    private val validLines: MutableList<String>,
    private val needsRepair: AtomicReference<Boolean?>,
) : (String) -> Unit {
    override fun invoke(line: String) {
        // Blank lines are skipped without flagging repair.
        if (line.isBlank()) {
            return
        }
        try {
            val obj = JSONObject(line)
            records.add(obj)
            // Keeps the re-serialized form, not the raw text.
            validLines.add(obj.toString())
        } catch (e: JSONException) {
            // The bad line enters neither list; this only sets the flag true, never clears it.
            needsRepair.set(true)
        }
    }
}
