package com.jalnevia.aethergate

// SKELETON: replaced by the real implementation (issue 6).
import android.app.Activity
import java.io.File
import org.json.JSONObject

class MainActivity : Activity() {
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    data class LocationOption(val locationId: String, val displayName: String)

    fun appendLog(message: String): Unit = TODO()
    fun tryFetchKey(candidate: String, host: String): Boolean = TODO()
    fun reportActivityDiagnostic(kind: String, message: String, recoverable: Boolean, showModal: Boolean): Unit = TODO()
    fun showErrorDialog(message: String): Unit = TODO()
    fun showAdvancedDialog(): Unit = TODO()
    fun updateStatus(state: ConnectionState, message: String): Unit = TODO()
    fun showSessionShareImportDialog(bundle: JSONObject): Unit = TODO()
    fun writeSharedProfileFile(label: String, bytes: ByteArray): File = TODO()
    fun recommendationScore(option: LocationOption): Int = TODO()
}
