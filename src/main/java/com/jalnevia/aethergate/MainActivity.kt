/*
 * Runs the app's single screen: it edits the saved connection settings, starts and stops the VPN
 * service, and shows the live status, log and speed. User taps and launch intents lead to connect,
 * which either uses a saved server key or fetches one on the background runner, then asks for VPN
 * consent and starts AetherVpnService with every setting as an extra. The service reports back
 * through app-local broadcasts that handleBroadcast turns into status, account, stats and dialog
 * updates. Shared preferences, connectionState, portalState and the bounded log deque are the
 * state that these paths share on the UI thread.
 */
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
import org.json.JSONObject

/**
 * Receives broadcasts only between onResume and onPause, so updates sent while it is paused are
 * missed and onCreate rebuilds labels and status from AetherSurfaceStateStore instead.
 */
class MainActivity : Activity() {
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    data class LocationOption(val choice: AetherLocationChoice) {
        val displayName: String get() = choice.displayName
    }

    /**
     * These are internal vars so other code in the module can replace how keys are fetched and
     * where background work runs; the defaults are the closure objects named here.
     */
    internal var identityKeyFetcher: (String, String?) -> IdentityKeyFetcher.FetchResult =
        MainActivityIdentityKeyFetcherClosure
    internal var backgroundRunner: (() -> Unit) -> Unit = MainActivityBackgroundRunnerClosure

    private val prefs by lazy { getSharedPreferences("AetherGatePrefs", Context.MODE_PRIVATE) }
    private val logLines = ArrayDeque<String>()
    private var connectionState = ConnectionState.DISCONNECTED
    private val isDisconnected get() = connectionState == ConnectionState.DISCONNECTED
    private var serverKeyForLaunch: String? = null
    private var portalState: JSONObject? = null
    private var accountName = ""

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = handleBroadcast(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // One button serves both ways: while the state is DISCONNECTED it connects, and in
        // CONNECTING or CONNECTED it disconnects.
        onClick(R.id.connect_button) { if (isDisconnected) connect() else disconnect() }
        onClick(R.id.settings_button) { showAdvancedDialog() }
        onClick(R.id.locations_button) { showLocationPicker() }
        onClick(R.id.share_button) { showSessionManagerDialog() }
        onClick(R.id.downloads_button) { showDownloadsDialog() }

        // The stored snapshot gives the last known service state, so a recreated activity shows
        // the right button label before any broadcast arrives.
        val snapshot = AetherSurfaceStateStore.snapshot(this)
        accountName = saved(KEY_USER)
        refreshLabels()
        updateStatus(stateFor(snapshot.healthState), snapshot.status)
        // A non-null bundle means the activity was recreated, for example on rotation, and the
        // launch intent was already handled, so it is not acted on twice.
        if (savedInstanceState == null) handleLaunchIntent(intent)
    }

    private fun onClick(id: Int, action: () -> Unit) = view<View>(id).setOnClickListener { action() }

    /**
     * The !! makes a missing id fail at once with a NullPointerException rather than later.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        with(Broadcasts) {
            listOf(STATUS_UPDATE, ERROR_REPORT, ACCOUNT_STATE_UPDATE, STATS_UPDATE, UPDATE_NOTICE, LOCATION_LIST_UPDATE)
        }.forEach { filter.addAction(it) }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // Runs after registration so visibility is only reported while the receiver is live;
        // onPause undoes both in the same pairing.
        setActivityVisible(true)
    }

    override fun onPause() {
        unregisterReceiver(receiver)
        setActivityVisible(false)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked because 0 from requestVpnPermission is the only one
        // used; any result other than RESULT_OK resets the state to DISCONNECTED.
        if (resultCode == RESULT_OK) startVpnService() else updateStatus(ConnectionState.DISCONNECTED, "VPN permission denied")
    }

    private fun handleLaunchIntent(intent: Intent) {
        val link = intent.dataString
        when {
            // Only the first matching case runs, so a VIEW link wins over the boolean extras, and
            // auto-connect wins over the dialog flags.
            intent.action == Intent.ACTION_VIEW && link != null ->
                backgroundRunner(MainActivityFetchSessionShareBundleClosure(link, this))
            intent.getBooleanExtra(Extras.LAUNCH_AUTO_CONNECT, false) -> if (isDisconnected) connect()
            intent.getBooleanExtra(Extras.LAUNCH_SHOW_WORLD, false) -> showLocationPicker()
            intent.getBooleanExtra(Extras.LAUNCH_SHOW_SESSION_MANAGER, false) -> showSessionManagerDialog()
            intent.getBooleanExtra(Extras.LAUNCH_SHOW_DOWNLOADS, false) -> showDownloadsDialog()
        }
    }

    private fun connect() {
        val host = saved(KEY_HOST)
        // Toast.show returns Unit, so this both shows the message and ends connect early without
        // changing state.
        if (host.isEmpty()) return Toast.makeText(this, R.string.host_required, Toast.LENGTH_LONG).show()
        updateStatus(ConnectionState.CONNECTING, "Connecting…")
        // An empty saved key becomes null, which sends connect down the fetch path instead of
        // straight to VPN consent.
        serverKeyForLaunch = saved(KEY_SERVER_KEY).ifEmpty { null }
        if (serverKeyForLaunch != null) requestVpnPermission() else fetchServerIdentityKeyAndConnect(host)
    }

    private fun fetchServerIdentityKeyAndConnect(host: String) = backgroundRunner(
        MainActivityFetchServerIdentityKeyAndConnectClosure(listOf("https://$host/control/api/mobile/identity-key"), this, host)
    )

    /**
     * Returns true only when the fetcher gave a key; otherwise it throws IllegalStateException
     * carrying the fetcher's error text, which may be null.
     */
    fun tryFetchKey(candidate: String, host: String): Boolean {
        val result = identityKeyFetcher(candidate, saved(KEY_TLS_PIN).ifEmpty { null })
        val key = result.key ?: throw IllegalStateException(result.error)
        runOnUiThread {
            appendLog("Fetched key from $host")
            // The state check means a key arriving after the user pressed disconnect is logged but
            // does not start the VPN.
            if (connectionState == ConnectionState.CONNECTING) {
                serverKeyForLaunch = key
                requestVpnPermission()
            }
        }
        return true
    }

    private fun requestVpnPermission() {
        val consent = VpnService.prepare(this)
        // prepare returns null when consent was already granted, so the service starts at once;
        // otherwise the system dialog's answer arrives in onActivityResult.
        if (consent != null) startActivityForResult(consent, 0) else startVpnService()
    }

    private fun startVpnService() {
        // Every setting is re-read from preferences at launch, so edits saved in the settings
        // dialog take effect on the next connect.
        val intent = Intent(this, AetherVpnService::class.java)
            .putExtra(Extras.HOST, saved(KEY_HOST))
            .putExtra(Extras.PORT, prefs.getInt(KEY_PORT, DEFAULT_PORT))
            .putExtra(Extras.USER, saved(KEY_USER))
            .putExtra(Extras.PASS, saved(KEY_PASS))
            .putExtra(Extras.ALLOW_UNPINNED_IDENTITY, prefs.getBoolean(KEY_ALLOW_UNPINNED, false))
            .putExtra(Extras.DIAGNOSTICS_ENABLED, prefs.getBoolean(KEY_DIAGNOSTICS, false))
            .putExtra(Extras.NOTIFICATION_SPEED_ENABLED, true)
            .putExtra(Extras.SERVER_KEY, serverKeyForLaunch)
        startService(intent)
    }

    private fun disconnect() {
        // The state is set to DISCONNECTED immediately, before the service confirms; a later
        // STATUS_UPDATE broadcast can still change it.
        startService(serviceIntent(Actions.STOP))
        updateStatus(ConnectionState.DISCONNECTED, "Disconnecting…")
    }

    private fun serviceIntent(action: String) = Intent(this, AetherVpnService::class.java).setAction(action)

    private fun setActivityVisible(visible: Boolean) {
        // While disconnected there is no session to tell, so no service intent is sent.
        if (isDisconnected) return
        startService(serviceIntent(Actions.SET_ACTIVITY_VISIBLE).putExtra(Extras.ACTIVITY_VISIBLE, visible))
    }

    private fun handleBroadcast(intent: Intent) {
        when (intent.action) {
            Broadcasts.STATUS_UPDATE ->
                updateStatus(stateFor(intent.getStringExtra(Extras.STATE)), intent.getStringExtra(Extras.STATUS).orEmpty())
            Broadcasts.ERROR_REPORT -> {
                val message = intent.getStringExtra(Extras.MESSAGE).orEmpty()
                appendLog(message)
                if (intent.getBooleanExtra(Extras.SHOW_MODAL, false)) showErrorDialog(message)
            }
            Broadcasts.ACCOUNT_STATE_UPDATE -> {
                // Each extra is applied only when present, so an update without a portal state or
                // username keeps the previous values.
                intent.getStringExtra(Extras.PORTAL_STATE_JSON)?.let { portalState = JSONObject(it) }
                intent.getStringExtra(Extras.ACCOUNT_USERNAME)?.let { accountName = it }
                refreshLabels()
                // The share chooser opens only for a result that is not revoked and carries
                // bundle_url.
                intent.getStringExtra(Extras.SHARE_RESULT_JSON)?.let { JSONObject(it) }
                    ?.takeIf { !it.optBoolean("revoked") && it.has("bundle_url") }
                    ?.let { showShareLinkChooser(it.optString("bundle_url")) }
            }
            // A missing speed extra counts as 0 before formatting.
            Broadcasts.STATS_UPDATE -> view<TextView>(R.id.stats_text).text =
                "Down ${speed(intent, Extras.RX_SPEED)}  Up ${speed(intent, Extras.TX_SPEED)}"
            Broadcasts.UPDATE_NOTICE -> showUpdateNotice(intent)
            Broadcasts.LOCATION_LIST_UPDATE -> refreshLabels()
        }
    }

    private fun speed(intent: Intent, extra: String) = AetherSurfaceStateStore.formatSpeed(intent.getLongExtra(extra, 0L))

    private fun refreshLabels() {
        val snapshot = AetherSurfaceStateStore.snapshot(this)
        view<TextView>(R.id.account_text).text = "$accountName · ${snapshot.modeLabel}\nDownloads: ${snapshot.downloadsLabel}"
        view<TextView>(R.id.location_text).text = snapshot.detailLine
    }

    fun updateStatus(state: ConnectionState, message: String) {
        connectionState = state
        view<TextView>(R.id.status_text).text = message
        // Skipping a message equal to the newest log line keeps repeated status updates from
        // filling the log.
        if (message != logLines.lastOrNull()) appendLog(message)
        view<Button>(R.id.connect_button)
            .setText(if (state == ConnectionState.DISCONNECTED) R.string.connect else R.string.disconnect)
    }

    fun appendLog(message: String) {
        logLines.addLast(message)
        // Keeps at most MAX_LOG_LINES entries: adding the 201st drops the oldest, so the view
        // shows the newest 200.
        if (logLines.size > MAX_LOG_LINES) logLines.removeFirst()
        view<TextView>(R.id.log_text).text = logLines.joinToString("\n")
    }

    fun reportActivityDiagnostic(kind: String, message: String, recoverable: Boolean, showModal: Boolean) {
        // Nothing is sent unless the user turned diagnostics on in settings.
        if (!prefs.getBoolean(KEY_DIAGNOSTICS, false)) return
        val host = saved(KEY_HOST)
        val event = AetherDiagnosticEvent(
            kind, connectionState.name.lowercase(), kind, message, recoverable, showModal,
            host = host, port = prefs.getInt(KEY_PORT, DEFAULT_PORT), statusHistory = logLines.toList(),
        )
        HttpAetherDiagnosticsReporter().reportAsync(this, HttpAetherDiagnosticsReporter.endpointForHost(host), event)
    }

    private fun dialog(title: CharSequence?) = AlertDialog.Builder(this).setTitle(title).setNegativeButton("Close", null)

    fun showErrorDialog(message: String) {
        // Skipped while the activity is finishing, since showing a dialog on a closing window can
        // fail.
        if (!isFinishing) dialog(getString(R.string.app_name)).setMessage(message).show()
    }

    private fun form(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Converts 16 dp to pixels: at density 2.0 the sides get 32 px and the top 16 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, 0)
        views.forEach { addView(it) }
    }

    private fun field(hint: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        inputType = type
        setText(value)
    }

    private fun EditText.value() = text.toString().trim()

    fun showAdvancedDialog() {
        val text = InputType.TYPE_CLASS_TEXT
        val host = field("Server host", saved(KEY_HOST), text or InputType.TYPE_TEXT_VARIATION_URI)
        val port = field("Port", prefs.getInt(KEY_PORT, DEFAULT_PORT).toString(), InputType.TYPE_CLASS_NUMBER)
        val user = field("Username", saved(KEY_USER))
        val pass = field("Password", saved(KEY_PASS), text or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val serverKey = field("SERVER_KEY (PEM, optional)", saved(KEY_SERVER_KEY), text or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        val pin = field("TLS public-key SHA-256 pin (optional)", saved(KEY_TLS_PIN))
        val unpinned = CheckBox(this).apply { setText("Allow unpinned server identity") }
        val diagnostics = CheckBox(this).apply { setText("Send diagnostics on failures") }
        unpinned.isChecked = prefs.getBoolean(KEY_ALLOW_UNPINNED, false)
        diagnostics.isChecked = prefs.getBoolean(KEY_DIAGNOSTICS, false)
        val form = form(host, port, user, pass, serverKey, pin, unpinned, diagnostics)
        dialog(getString(R.string.settings))
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Save") { _, _ ->
                prefs.edit()
                    .putString(KEY_HOST, host.value())
                    .putInt(KEY_PORT, port.value().toIntOrNull() ?: DEFAULT_PORT)
                    .putString(KEY_USER, user.value())
                    .putString(KEY_PASS, pass.text.toString())
                    .putString(KEY_SERVER_KEY, serverKey.value())
                    .putString(KEY_TLS_PIN, pin.value())
                    .putBoolean(KEY_ALLOW_UNPINNED, unpinned.isChecked)
                    .putBoolean(KEY_DIAGNOSTICS, diagnostics.isChecked)
                    .apply()
                // Updates the in-memory name at once so the account label matches the saved
                // username without waiting for a broadcast.
                accountName = user.value()
                refreshLabels()
            }
            .show()
    }

    internal fun rankedLocationOptions(): List<LocationOption> = AetherSurfaceStateStore.locationChoices(this)
        .map { LocationOption(it) }
        .sortedWith(
            compareByDescending<LocationOption> { it.choice.availabilityRank() }
                .let { MainActivityRankedLocationOptionsInlinedThenByDescendingClosure(it, this) }
                .let { MainActivityRankedLocationOptionsInlinedThenByClosure(it) }
        )

    fun recommendationScore(option: LocationOption): Int = option.choice.recommendationScore()

    private fun showLocationPicker() {
        val options = rankedLocationOptions()
        val labels = options.map { "${it.displayName} (${it.choice.status})" }
        dialog(getString(R.string.locations))
            .setItems(labels.toTypedArray()) { _, which -> applyLocation(options[which]) }
            .show()
    }

    private fun applyLocation(option: LocationOption) {
        // An option that is not selectable is ignored without any message.
        if (!option.choice.isSelectable()) return
        // When disconnected the choice is only stored for the next connect; otherwise the running
        // service is asked to switch.
        if (isDisconnected) {
            AetherSurfaceStateStore.persistLocationChoice(this, option.choice)
            refreshLabels()
        } else {
            startService(
                serviceIntent(Actions.APPLY_LOCATION_SELECTION).putExtra(Extras.SELECTED_LOCATION_ID, option.choice.locationId)
            )
        }
    }

    private fun showSessionManagerDialog() {
        val array = portalState?.optJSONArray("session_shares")
        // With no portal state or no session_shares array the length is 0, the range is empty and
        // array!! is never reached.
        val shares = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
        dialog(getString(R.string.shared_access))
            .setItems(shares.map { "Revoke ${it.optString("label")}" }.toTypedArray()) { _, which ->
                startService(
                    serviceIntent(Actions.REVOKE_SESSION_SHARE).putExtra(Extras.SHARE_ID, shares[which].optString("share_id"))
                )
            }
            .setPositiveButton("New share") { _, _ -> showNewShareDialog() }
            .show()
    }

    private fun showNewShareDialog() {
        val label = field("Label", "")
        val hours = field("Valid for (hours)", "24", InputType.TYPE_CLASS_NUMBER)
        dialog("New share")
            .setView(form(label, hours))
            .setPositiveButton("Create") { _, _ ->
                startService(
                    serviceIntent(Actions.REQUEST_SESSION_SHARE)
                        .putExtra(Extras.SHARE_LABEL, label.value())
                        .putExtra(Extras.SHARE_TTL_HOURS, hours.value().toIntOrNull() ?: 24)
                )
            }
            .show()
    }

    private fun showShareLinkChooser(link: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        startActivity(Intent.createChooser(send, "Send shared access link"))
    }

    fun showSessionShareImportDialog(bundle: JSONObject) {
        // Overwrites host, port, username, password and server key; the TLS pin and both
        // checkboxes keep their saved values.
        val host = bundle.optString("host")
        dialog("Use shared access")
            .setMessage("Replace your settings with \"${bundle.optString("label")}\" on $host?")
            .setPositiveButton(R.string.connect) { _, _ ->
                accountName = bundle.optString("username")
                prefs.edit()
                    .putString(KEY_HOST, host)
                    .putInt(KEY_PORT, bundle.optInt("port", DEFAULT_PORT))
                    .putString(KEY_USER, accountName)
                    .putString(KEY_PASS, bundle.optString("password"))
                    .putString(KEY_SERVER_KEY, bundle.optString("server_key"))
                    .apply()
                refreshLabels()
                // connect reads the values just written; apply updates the in-memory preferences
                // at once, so the new host is seen.
                connect()
            }
            .show()
    }

    private fun showDownloadsDialog() {
        val snapshot = AetherSurfaceStateStore.snapshot(this)
        // The username is URL-encoded, so "a b" is sent as "a+b".
        val query = "username=${URLEncoder.encode(saved(KEY_USER), "UTF-8")}&location=${snapshot.selectedLocationId}"
        // A non-blank portal URL is used as given; a missing or blank one falls back to the URL
        // built from the saved host and query.
        val url = portalState?.optString("openvpn_profile_url")?.ifBlank { null }
            ?: "https://${saved(KEY_HOST)}/control/api/mobile/openvpn-profile?$query"
        dialog(getString(R.string.downloads))
            .setPositiveButton("Send OpenVPN file") { _, _ ->
                backgroundRunner(MainActivityShareOpenVpnProfileClosure(url, this, "AetherGate", snapshot.locationLabel))
            }
            .show()
    }

    // The folder that res/xml/file_paths.xml shares.
    fun writeSharedProfileFile(label: String, bytes: ByteArray): File =
        File(File(cacheDir, "shared_profiles").apply { mkdirs() }, "$label.ovpn").apply { writeBytes(bytes) }

    private fun showUpdateNotice(intent: Intent) {
        val downloadUrl = intent.getStringExtra(Extras.NOTICE_DOWNLOAD_URL).orEmpty()
        val builder = dialog(intent.getStringExtra(Extras.NOTICE_TITLE)).setMessage(intent.getStringExtra(Extras.NOTICE_BODY))
        // The Download button is added only when the notice carries a non-blank URL; otherwise the
        // dialog offers just Close.
        if (downloadUrl.isNotBlank()) {
            builder.setPositiveButton("Download") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))) }
        }
        builder.show()
    }

    /**
     * Maps service state names to the three UI states: "connected" to CONNECTED, "connecting",
     * "authenticating" and "reconnecting" to CONNECTING, and null or any other name to
     * DISCONNECTED.
     */
    private fun stateFor(state: String?) = when (state) {
        "connected" -> ConnectionState.CONNECTED
        "connecting", "authenticating", "reconnecting" -> ConnectionState.CONNECTING
        else -> ConnectionState.DISCONNECTED
    }

    /**
     * A missing key reads as an empty string, which connect treats as "no host" and as "no server
     * key".
     */
    private fun saved(key: String) = prefs.getString(key, "").orEmpty()

    /**
     * Preference keys are shared by the settings dialog, the share import and the service launch,
     * so renaming one leaves the old stored values unread.
     */
    companion object {
        private const val KEY_HOST = "serverHost"
        private const val KEY_PORT = "serverPort"
        private const val KEY_USER = "username"
        private const val KEY_PASS = "password"
        private const val KEY_SERVER_KEY = "serverKey"
        private const val KEY_TLS_PIN = "tlsPin"
        private const val KEY_ALLOW_UNPINNED = "allowUnpinnedIdentity"
        private const val KEY_DIAGNOSTICS = "diagnosticsEnabled"
        private const val DEFAULT_PORT = 51821
        // Upper bound on the log deque that appendLog enforces.
        private const val MAX_LOG_LINES = 200
    }
}
