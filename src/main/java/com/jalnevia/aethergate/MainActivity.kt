package com.jalnevia.aethergate

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.text.format.Formatter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.jalnevia.aethergate.AetherGateAndroidContract.Actions
import com.jalnevia.aethergate.AetherGateAndroidContract.Broadcasts
import com.jalnevia.aethergate.AetherGateAndroidContract.Extras
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    data class LocationOption(val choice: AetherLocationChoice, val selected: Boolean) {
        val locationId: String get() = choice.locationId
        val displayName: String get() = choice.displayName
    }

    internal var identityKeyFetcher: (String, String?) -> IdentityKeyFetcher.FetchResult =
        MainActivityIdentityKeyFetcherClosure
    internal var backgroundRunner: (() -> Unit) -> Unit = MainActivityBackgroundRunnerClosure

    private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    private val diagnosticsReporter = HttpAetherDiagnosticsReporter()
    private val logLines = ArrayDeque<String>()
    private var connectionState = ConnectionState.DISCONNECTED
    private var lastStatus = ""
    private var serverKeyForLaunch: String? = null
    private var portalState: JSONObject? = null
    private var accountName = ""

    private lateinit var statusText: TextView
    private lateinit var accountText: TextView
    private lateinit var locationText: TextView
    private lateinit var statsText: TextView
    private lateinit var logText: TextView
    private lateinit var connectButton: Button

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = handleBroadcast(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = view(R.id.status_text)
        accountText = view(R.id.account_text)
        locationText = view(R.id.location_text)
        statsText = view(R.id.stats_text)
        logText = view(R.id.log_text)
        connectButton = view(R.id.connect_button)
        connectButton.setOnClickListener {
            if (connectionState == ConnectionState.DISCONNECTED) connect() else disconnect()
        }
        view<Button>(R.id.settings_button).setOnClickListener { showAdvancedDialog() }
        view<Button>(R.id.locations_button).setOnClickListener { showLocationPicker() }
        view<Button>(R.id.share_button).setOnClickListener { showSessionManagerDialog() }
        view<Button>(R.id.downloads_button).setOnClickListener { showDownloadsDialog() }

        val snapshot = AetherSurfaceStateStore.snapshot(this)
        accountName = saved(KEY_USER)
        statsText.text = snapshot.speedLine
        refreshLabels()
        updateStatus(stateFor(snapshot.healthState), snapshot.status)
        if (savedInstanceState == null) handleLaunchIntent(intent)
    }

    private fun <T : View> view(id: Int): T = checkNotNull(findViewById<T>(id))

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        listOf(
            Broadcasts.STATUS_UPDATE,
            Broadcasts.ERROR_REPORT,
            Broadcasts.ACCOUNT_STATE_UPDATE,
            Broadcasts.STATS_UPDATE,
            Broadcasts.UPDATE_NOTICE,
            Broadcasts.LOCATION_LIST_UPDATE,
        ).forEach { filter.addAction(it) }
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        setActivityVisible(true)
    }

    override fun onPause() {
        unregisterReceiver(receiver)
        setActivityVisible(false)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VPN_REQUEST_CODE) return
        if (resultCode == RESULT_OK) {
            startVpnService()
        } else {
            updateStatus(ConnectionState.DISCONNECTED, getString(R.string.status_permission_denied))
        }
    }

    // The widgets and the tile open the activity with these extras; a share link comes as ACTION_VIEW.
    private fun handleLaunchIntent(intent: Intent?) {
        intent ?: return
        val link = intent.data
        if (intent.action == Intent.ACTION_VIEW && link != null) {
            openShareLink(link.toString())
            return
        }
        when {
            intent.getBooleanExtra(Extras.LAUNCH_AUTO_CONNECT, false) ->
                if (connectionState == ConnectionState.DISCONNECTED) connect()
            intent.getBooleanExtra(Extras.LAUNCH_SHOW_WORLD, false) -> showLocationPicker()
            intent.getBooleanExtra(Extras.LAUNCH_SHOW_SESSION_MANAGER, false) -> showSessionManagerDialog()
            intent.getBooleanExtra(Extras.LAUNCH_SHOW_DOWNLOADS, false) -> showDownloadsDialog()
        }
    }

    private fun connect() {
        val host = saved(KEY_HOST).trim()
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.host_required, Toast.LENGTH_LONG).show()
            updateStatus(ConnectionState.DISCONNECTED, getString(R.string.host_required))
            return
        }
        updateStatus(ConnectionState.CONNECTING, getString(R.string.status_connecting))
        val pastedKey = saved(KEY_SERVER_KEY).trim()
        if (pastedKey.isNotEmpty()) {
            appendLog("Using the pasted SERVER_KEY for $host")
            serverKeyForLaunch = pastedKey
            requestVpnPermission()
        } else {
            fetchServerIdentityKeyAndConnect(host)
        }
    }

    private fun fetchServerIdentityKeyAndConnect(host: String) {
        val candidates = listOf("https://$host/control/api/mobile/identity-key")
        backgroundRunner(MainActivityFetchServerIdentityKeyAndConnectClosure(candidates, this, host))
    }

    // Runs on the background runner; true once a key was fetched and the connection goes on.
    fun tryFetchKey(candidate: String, host: String): Boolean {
        val pin = saved(KEY_TLS_PIN).trim().ifEmpty { null }
        val result = identityKeyFetcher(candidate, pin)
        val key = result.key
        if (key == null) {
            runOnUiThread { appendLog("Key fetch from $candidate failed: ${result.error}") }
            return false
        }
        runOnUiThread {
            if (connectionState != ConnectionState.CONNECTING) return@runOnUiThread
            appendLog("Fetched Server Identity Key from $host")
            serverKeyForLaunch = key
            requestVpnPermission()
        }
        return true
    }

    private fun requestVpnPermission() {
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, VPN_REQUEST_CODE) else startVpnService()
    }

    private fun startVpnService() {
        val host = saved(KEY_HOST).trim()
        val intent = Intent(this, AetherVpnService::class.java)
            .putExtra(Extras.HOST, host)
            .putExtra(Extras.PORT, prefs.getInt(KEY_PORT, DEFAULT_PORT))
            .putExtra(Extras.USER, saved(KEY_USER))
            .putExtra(Extras.PASS, saved(KEY_PASS))
            .putExtra(Extras.ALLOW_UNPINNED_IDENTITY, prefs.getBoolean(KEY_ALLOW_UNPINNED, false))
            .putExtra(Extras.DIAGNOSTICS_ENABLED, prefs.getBoolean(KEY_DIAGNOSTICS, false))
            .putExtra(Extras.NOTIFICATION_SPEED_ENABLED, true)
        serverKeyForLaunch?.let { intent.putExtra(Extras.SERVER_KEY, it) }
        appendLog("Starting the VPN service for $host")
        startService(intent)
    }

    private fun disconnect() {
        startService(serviceIntent(Actions.STOP))
        updateStatus(ConnectionState.DISCONNECTED, getString(R.string.status_disconnecting))
    }

    private fun serviceIntent(action: String) = Intent(this, AetherVpnService::class.java).setAction(action)

    // Actions for a running tunnel only: sending them otherwise would start an idle service.
    private fun sendToConnectedService(intent: Intent) {
        if (connectionState == ConnectionState.CONNECTED) {
            startService(intent)
        } else {
            Toast.makeText(this, R.string.connect_first, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setActivityVisible(visible: Boolean) {
        if (connectionState == ConnectionState.DISCONNECTED) return
        startService(serviceIntent(Actions.SET_ACTIVITY_VISIBLE).putExtra(Extras.ACTIVITY_VISIBLE, visible))
    }

    private fun handleBroadcast(intent: Intent) {
        when (intent.action) {
            Broadcasts.STATUS_UPDATE -> {
                val status = intent.getStringExtra(Extras.STATUS).orEmpty()
                updateStatus(stateFor(intent.getStringExtra(Extras.STATE)), status)
                if (status != lastStatus) appendLog(status)
                lastStatus = status
            }
            Broadcasts.ERROR_REPORT -> {
                val message = intent.getStringExtra(Extras.MESSAGE).orEmpty()
                appendLog("Error ${intent.getStringExtra(Extras.REASON_CODE).orEmpty()}: $message")
                if (intent.getBooleanExtra(Extras.SHOW_MODAL, false)) showErrorDialog(message)
            }
            Broadcasts.ACCOUNT_STATE_UPDATE -> {
                intent.getStringExtra(Extras.PORTAL_STATE_JSON)?.let { portalState = parseJson(it) ?: portalState }
                intent.getStringExtra(Extras.ACCOUNT_USERNAME)?.let { accountName = it }
                refreshLabels()
                intent.getStringExtra(Extras.SHARE_RESULT_JSON)?.let { parseJson(it) }
                    ?.takeIf { !it.optBoolean("revoked") && it.optString("bundle_url").isNotBlank() }
                    ?.let { showShareLinkDialog(it) }
            }
            Broadcasts.STATS_UPDATE -> statsText.text = getString(
                R.string.stats_line,
                Formatter.formatShortFileSize(this, intent.getLongExtra(Extras.RX_SPEED, 0L)),
                Formatter.formatShortFileSize(this, intent.getLongExtra(Extras.TX_SPEED, 0L)),
            )
            Broadcasts.UPDATE_NOTICE -> showUpdateNotice(intent)
            Broadcasts.LOCATION_LIST_UPDATE -> refreshLabels()
        }
    }

    private fun refreshLabels() {
        val snapshot = AetherSurfaceStateStore.snapshot(this)
        accountText.text = getString(R.string.account_line, accountName, snapshot.modeLabel, snapshot.downloadsLabel)
        locationText.text = snapshot.detailLine
    }

    fun updateStatus(state: ConnectionState, message: String) {
        connectionState = state
        statusText.text = message
        connectButton.setText(if (state == ConnectionState.DISCONNECTED) R.string.connect else R.string.disconnect)
    }

    fun appendLog(message: String) {
        Log.i(TAG, message)
        logLines.addLast(message)
        while (logLines.size > MAX_LOG_LINES) logLines.removeFirst()
        logText.text = logLines.joinToString("\n")
    }

    fun reportActivityDiagnostic(kind: String, message: String, recoverable: Boolean, showModal: Boolean) {
        Log.w(TAG, "$kind: $message")
        if (!prefs.getBoolean(KEY_DIAGNOSTICS, false)) return
        val host = saved(KEY_HOST)
        val event = AetherDiagnosticEvent(
            kind = kind,
            state = connectionState.name.lowercase(Locale.US),
            reasonCode = kind,
            message = message,
            recoverable = recoverable,
            showModal = showModal,
            host = host,
            port = prefs.getInt(KEY_PORT, DEFAULT_PORT),
            statusHistory = logLines.toList(),
        )
        diagnosticsReporter.reportAsync(this, HttpAetherDiagnosticsReporter.endpointForHost(host), event)
    }

    fun showErrorDialog(message: String) {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showAdvancedDialog() {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
        }
        fun field(hint: Int, value: String, type: Int) = EditText(this).apply {
            setHint(hint)
            inputType = type
            setText(value)
            form.addView(this)
        }
        fun check(label: Int, key: String) = CheckBox(this).apply {
            setText(label)
            isChecked = prefs.getBoolean(key, false)
            form.addView(this)
        }
        val text = InputType.TYPE_CLASS_TEXT
        val host = field(R.string.hint_host, saved(KEY_HOST), text or InputType.TYPE_TEXT_VARIATION_URI)
        val port = field(R.string.hint_port, prefs.getInt(KEY_PORT, DEFAULT_PORT).toString(), InputType.TYPE_CLASS_NUMBER)
        val user = field(R.string.hint_username, saved(KEY_USER), text)
        val pass = field(R.string.hint_password, saved(KEY_PASS), text or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val serverKey = field(R.string.hint_server_key, saved(KEY_SERVER_KEY), text or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        val pin = field(R.string.hint_tls_pin, saved(KEY_TLS_PIN), text)
        val unpinned = check(R.string.allow_unpinned, KEY_ALLOW_UNPINNED)
        val diagnostics = check(R.string.diagnostics, KEY_DIAGNOSTICS)
        AlertDialog.Builder(this)
            .setTitle(R.string.settings)
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton(R.string.save) { _, _ ->
                prefs.edit()
                    .putString(KEY_HOST, host.text.toString().trim())
                    .putInt(KEY_PORT, port.text.toString().trim().toIntOrNull() ?: DEFAULT_PORT)
                    .putString(KEY_USER, user.text.toString().trim())
                    .putString(KEY_PASS, pass.text.toString())
                    .putString(KEY_SERVER_KEY, serverKey.text.toString().trim())
                    .putString(KEY_TLS_PIN, pin.text.toString().trim())
                    .putBoolean(KEY_ALLOW_UNPINNED, unpinned.isChecked)
                    .putBoolean(KEY_DIAGNOSTICS, diagnostics.isChecked)
                    .apply()
                accountName = user.text.toString().trim()
                refreshLabels()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // Locations: available first, then the recommendation score, then the name.
    internal fun rankedLocationOptions(): List<LocationOption> {
        val selectedId = selectedLocationId()
        return AetherSurfaceStateStore.locationChoices(this)
            .map { LocationOption(it, it.locationId == selectedId) }
            .sortedWith(
                compareByDescending<LocationOption> { it.choice.availabilityRank() }
                    .let { MainActivityRankedLocationOptionsInlinedThenByDescendingClosure(it, this) }
                    .let { MainActivityRankedLocationOptionsInlinedThenByClosure(it) }
            )
    }

    fun recommendationScore(option: LocationOption): Int = option.choice.recommendationScore()

    private fun showLocationPicker() {
        val options = rankedLocationOptions()
        if (options.isEmpty()) {
            Toast.makeText(this, R.string.no_locations, Toast.LENGTH_SHORT).show()
            return
        }
        val labels = options.map {
            getString(R.string.location_item, it.displayName, it.choice.status, it.choice.loadPercent)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.locations)
            .setSingleChoiceItems(labels.toTypedArray(), options.indexOfFirst { it.selected }) { dialog, which ->
                dialog.dismiss()
                applyLocation(options[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun applyLocation(option: LocationOption) {
        if (!option.choice.isSelectable()) return
        appendLog("Location: ${option.displayName}")
        if (connectionState == ConnectionState.DISCONNECTED) {
            AetherSurfaceStateStore.persistLocationChoice(this, option.choice)
            refreshLabels()
        } else {
            startService(
                serviceIntent(Actions.APPLY_LOCATION_SELECTION).putExtra(Extras.SELECTED_LOCATION_ID, option.locationId)
            )
        }
    }

    private fun showSessionManagerDialog() {
        val array = portalState?.optJSONArray("session_shares")
        val shares = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.shared_access)
            .setPositiveButton(R.string.share_new) { _, _ -> showNewShareDialog() }
            .setNegativeButton(R.string.close, null)
        if (shares.isEmpty()) {
            builder.setMessage(R.string.share_none)
        } else {
            val labels = shares.map { it.optString("label", it.optString("share_id")) }
            builder.setItems(labels.toTypedArray()) { _, which -> confirmRevokeShare(shares[which]) }
        }
        builder.show()
    }

    private fun showNewShareDialog() {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val label = EditText(this).apply { setHint(R.string.hint_share_label) }
        val hours = EditText(this).apply {
            setHint(R.string.hint_share_hours)
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(DEFAULT_SHARE_HOURS.toString())
        }
        form.addView(label)
        form.addView(hours)
        AlertDialog.Builder(this)
            .setTitle(R.string.share_new)
            .setView(form)
            .setPositiveButton(R.string.share_create) { _, _ ->
                sendToConnectedService(
                    serviceIntent(Actions.REQUEST_SESSION_SHARE)
                        .putExtra(Extras.SHARE_LABEL, label.text.toString().trim())
                        .putExtra(Extras.SHARE_TTL_HOURS, hours.text.toString().toIntOrNull() ?: DEFAULT_SHARE_HOURS)
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmRevokeShare(share: JSONObject) {
        val shareId = share.optString("share_id")
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.share_revoke, share.optString("label", shareId)))
            .setPositiveButton(R.string.revoke) { _, _ ->
                sendToConnectedService(serviceIntent(Actions.REVOKE_SESSION_SHARE).putExtra(Extras.SHARE_ID, shareId))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showShareLinkDialog(shareResult: JSONObject) {
        val link = shareResult.optString("bundle_url")
        AlertDialog.Builder(this)
            .setTitle(R.string.share_ready)
            .setMessage("${shareResult.optString("label")}\n$link")
            .setPositiveButton(R.string.send_link) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                startActivity(Intent.createChooser(send, getString(R.string.send_link)))
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun openShareLink(url: String) {
        appendLog("Opening shared access link")
        updateStatus(connectionState, getString(R.string.status_opening_share))
        backgroundRunner(MainActivityFetchSessionShareBundleClosure(url, this))
    }

    fun showSessionShareImportDialog(bundle: JSONObject) {
        val host = bundle.optString("host")
        updateStatus(connectionState, getString(R.string.status_ready))
        AlertDialog.Builder(this)
            .setTitle(R.string.share_import_title)
            .setMessage(getString(R.string.share_import_message, bundle.optString("label", host), host))
            .setPositiveButton(R.string.connect) { _, _ ->
                prefs.edit()
                    .putString(KEY_HOST, host)
                    .putInt(KEY_PORT, bundle.optInt("port", DEFAULT_PORT))
                    .putString(KEY_USER, bundle.optString("username"))
                    .putString(KEY_PASS, bundle.optString("password"))
                    .putString(KEY_SERVER_KEY, bundle.optString("server_key"))
                    .apply()
                accountName = bundle.optString("username")
                refreshLabels()
                if (connectionState == ConnectionState.DISCONNECTED) connect()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showDownloadsDialog() {
        val snapshot = AetherSurfaceStateStore.snapshot(this)
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.downloads)
            .setMessage(snapshot.downloadsLabel)
            .setNegativeButton(R.string.close, null)
        val url = openVpnProfileUrl()
        if (url != null) {
            builder.setPositiveButton(R.string.send_openvpn) { _, _ ->
                val label = getString(R.string.app_name)
                backgroundRunner(MainActivityShareOpenVpnProfileClosure(url, this, label, snapshot.locationLabel))
            }
        }
        builder.show()
    }

    // The portal state names the profile URL; before it arrives the URL is built from the settings.
    private fun openVpnProfileUrl(): String? {
        portalState?.optString("openvpn_profile_url")?.takeIf { it.isNotBlank() }?.let { return it }
        val host = saved(KEY_HOST).trim()
        val user = saved(KEY_USER).trim()
        if (host.isEmpty() || user.isEmpty()) return null
        return "https://$host/control/api/mobile/openvpn-profile" +
            "?username=${URLEncoder.encode(user, "UTF-8")}&location=${URLEncoder.encode(selectedLocationId(), "UTF-8")}"
    }

    // Under cacheDir/shared_profiles/, the folder that res/xml/file_paths.xml hands to the FileProvider.
    fun writeSharedProfileFile(label: String, bytes: ByteArray): File {
        val folder = File(cacheDir, "shared_profiles").apply { mkdirs() }
        val name = label.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').ifEmpty { "aethergate" }
        return File(folder, "$name.ovpn").apply { writeBytes(bytes) }
    }

    private fun showUpdateNotice(intent: Intent) {
        val downloadUrl = intent.getStringExtra(Extras.NOTICE_DOWNLOAD_URL).orEmpty()
        val builder = AlertDialog.Builder(this)
            .setTitle(intent.getStringExtra(Extras.NOTICE_TITLE).orEmpty())
            .setMessage(intent.getStringExtra(Extras.NOTICE_BODY).orEmpty())
            .setNegativeButton(R.string.later, null)
        if (downloadUrl.isNotBlank()) {
            builder.setPositiveButton(R.string.download) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            }
        }
        builder.show()
    }

    private fun stateFor(state: String?): ConnectionState = when (state) {
        "connected" -> ConnectionState.CONNECTED
        "connecting", "authenticating", "reconnecting" -> ConnectionState.CONNECTING
        else -> ConnectionState.DISCONNECTED
    }

    private fun saved(key: String): String = prefs.getString(key, "").orEmpty()

    private fun selectedLocationId(): String =
        prefs.getString(KEY_LOCATION_ID, null) ?: AetherSurfaceStateStore.snapshot(this).selectedLocationId

    private fun parseJson(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

    companion object {
        private const val TAG = "AetherGate"
        private const val PREFS = "AetherGatePrefs"
        private const val KEY_HOST = "serverHost"
        private const val KEY_PORT = "serverPort"
        private const val KEY_USER = "username"
        private const val KEY_PASS = "password"
        private const val KEY_SERVER_KEY = "serverKey"
        private const val KEY_TLS_PIN = "tlsPin"
        private const val KEY_ALLOW_UNPINNED = "allowUnpinnedIdentity"
        private const val KEY_DIAGNOSTICS = "diagnosticsEnabled"
        private const val KEY_LOCATION_ID = "selectedLocationId"
        private const val DEFAULT_PORT = 51821
        private const val DEFAULT_SHARE_HOURS = 24
        private const val MAX_LOG_LINES = 200
        private const val VPN_REQUEST_CODE = 0x56
    }
}
