/*
 * Downloads an OpenVPN profile on the calling thread and saves it through
 * `activity.writeSharedProfileFile`. It then opens a share chooser on the UI thread with the saved
 * file attached as a content URI. A non-2xx status or any other exception shows an error dialog
 * instead.
 */
package com.jalnevia.aethergate

import android.content.ClipData
import android.content.Intent

import androidx.core.content.FileProvider

import java.net.HttpURLConnection
import java.net.URL

internal class MainActivityShareOpenVpnProfileClosure(
    private val openvpnUrl: String,
    private val activity: MainActivity,
    private val label: String,
    private val locationLabel: String
) : () -> Unit {
    override fun invoke() {
        try {
            val connection = (URL(openvpnUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Redirects are not followed, so any 3xx status fails the range check below.
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 12000
                setRequestProperty("User-Agent", "AetherGate/Android")
                setRequestProperty("Accept", "application/octet-stream,text/plain,*/*")
            }
            val code = connection.responseCode
            // The error body of a failed reply is never read, so the dialog shows only this fixed
            // message.
            if (code !in 200..299) {
                throw IllegalStateException("OpenVPN access is unavailable right now.")
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            val profileFile = activity.writeSharedProfileFile(label, bytes)
            connection.disconnect()
            // `FileProvider.getUriForFile` throws unless a provider with this authority is
            // declared and covers the file's directory. That exception lands in the catch block
            // below.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", profileFile)
            activity.runOnUiThread {
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_SUBJECT, "$label OpenVPN file")
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "$label for OpenVPN-compatible clients targeting $locationLabel. This access provides private internet only."
                    )
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The ClipData, together with `FLAG_GRANT_READ_URI_PERMISSION`, lets the
                    // receiving app read the content URI without storage permission.
                    clipData = ClipData.newUri(activity.contentResolver, profileFile.name, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(share, "Send OpenVPN file"))
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                activity.showErrorDialog(e.message ?: "Unable to prepare the OpenVPN file.")
            }
        }
    }
}
