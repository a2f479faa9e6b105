/*
 * Android VPN service that keeps one relay client connected, turns its assignment into a tun
 * interface, and moves packets between the two. Intents drive it. A connect intent stores settings
 * and calls reconnect, which cancels any running attempt and launches connectAttempt. Success
 * brings up a local HTTP proxy and the interface; failure either stops the service or schedules a
 * backoff retry that may resume the old session. A one-second ticker publishes speeds and notices
 * a dropped link, and network callbacks migrate or repair the client when the underlying network
 * changes. Status goes out in package-limited broadcasts, in AetherSurfaceStateStore and in the
 * foreground notification.
 */
package com.jalnevia.aethergate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.jalnevia.aethergate.AetherGateAndroidContract.Actions
import com.jalnevia.aethergate.AetherGateAndroidContract.Broadcasts
import com.jalnevia.aethergate.AetherGateAndroidContract.Extras
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.BindException
import java.net.DatagramSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class AetherVpnService : VpnService() {
    companion object {
        private const val TAG = "AetherVPN"
        private const val CHANNEL_ID = "aethergate_vpn"
        private const val NOTIFICATION_ID = 1
        private const val DEFAULT_PORT = 51821
        private const val DEFAULT_MTU = 1400
        private const val MAX_PACKET_SIZE = 65_535
        /**
         * After 5 minutes with no tunnel traffic while the activity is hidden, the quiet idle
         * policy applies.
         */
        private const val QUIET_IDLE_AFTER_MS = 5 * 60_000L
        private const val MAX_RETRY_DELAY_MS = 30_000L
        /**
         * Retries start at this delay and double up to MAX_RETRY_DELAY_MS.
         */
        private const val FIRST_RETRY_DELAY_MS = 500L
        private const val VERSION_CODE = 4
        private const val VERSION_NAME = "0.0.0.1906"

        /**
         * Replaceable; by default each connect attempt wraps a new AetherClient.
         */
        var clientFactory: AetherClientFactory = object : AetherClientFactory {
            override fun create(config: AetherClientConfig): AetherClientHandle = RealAetherClientHandle(AetherClient(config))
        }
        /**
         * When null, bringUpTunnel uses a real VpnService.Builder.
         */
        var builderFacadeFactory: ((AetherVpnService) -> AetherVpnBuilderFacade)? = null
    }

    /**
     * Read by the socket bind callbacks, so sockets created after a change use the new network.
     */
    @Volatile internal var underlyingNetwork: Network? = null
    /**
     * Set when the network was lost with no replacement; the next candidate then triggers a repair
     * instead of a migration.
     */
    @Volatile internal var awaitingUnderlyingRecovery: Boolean = false
    /**
     * Returns null until registerNetworkCallbacks installs the active network lookup.
     */
    internal var activeNetworkProvider: () -> Network? = { null }

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.e(TAG, "Service task failed", e) },
    )

    // The last connect intent holds the settings; an applied location changes host and port.
    @Volatile private var connectIntent = Intent()
    @Volatile private var host = ""
    @Volatile private var port = DEFAULT_PORT

    // What runs.
    @Volatile private var client: AetherClientHandle? = null
    @Volatile private var proxy: AetherLocalHttpProxy? = null
    @Volatile private var tunInterface: ParcelFileDescriptor? = null
    @Volatile private var tunOutput: FileOutputStream? = null
    /**
     * Address, routes, DNS and MTU of the live interface as one string; an equal string lets a
     * reconnect keep the interface.
     */
    @Volatile private var tunSettings = ""
    @Volatile private var connectJob: Job? = null
    @Volatile private var tickerJob: Job? = null
    /**
     * Filled once by registerNetworkCallbacks and emptied only in onDestroy.
     */
    private val networkCallbacks = mutableListOf<ConnectivityManager.NetworkCallback>()

    // Status the service holds and reports.
    @Volatile private var state = "disconnected"
    @Volatile private var statusText = "Disconnected"
    @Volatile private var statusMessage = ""
    @Volatile private var retryAttempt = 0
    @Volatile private var nextRetryMs = 0L
    @Volatile private var activityVisible = true
    /**
     * Starts at creation time, so the quiet idle policy does not apply right away.
     */
    @Volatile private var lastTunnelTrafficAt = System.currentTimeMillis()
    @Volatile private var handoffState = "stable"
    private val rxBytes = AtomicLong()
    private val txBytes = AtomicLong()
    @Volatile private var rxSpeed = 0L
    @Volatile private var txSpeed = 0L

    private val connectivityManager: ConnectivityManager?
        get() = getSystemService(ConnectivityManager::class.java)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with no action starts the VPN when it carries a host and otherwise only
        // reports status; unknown actions do nothing.
        when (intent?.action) {
            Actions.QUERY_STATUS -> publishStatus()
            Actions.STOP -> stopVpn()
            Actions.REPAIR -> repair()
            Actions.SET_ACTIVITY_VISIBLE -> setActivityVisible(intent.getBooleanExtra(Extras.ACTIVITY_VISIBLE, true))
            Actions.REQUEST_SESSION_SHARE -> sendPortalAction(
                "action" to "create_session_share",
                "label" to intent.getStringExtra(Extras.SHARE_LABEL).orEmpty(),
                "ttl_hours" to intent.getIntExtra(Extras.SHARE_TTL_HOURS, 24),
            )
            Actions.REVOKE_SESSION_SHARE -> sendPortalAction(
                "action" to "revoke_session_share",
                "share_id" to intent.getStringExtra(Extras.SHARE_ID).orEmpty(),
            )
            Actions.APPLY_LOCATION_SELECTION ->
                applyLocationSelection(intent.getStringExtra(Extras.SELECTED_LOCATION_ID).orEmpty())
            null -> if (intent?.hasExtra(Extras.HOST) == true) startVpn(intent) else publishStatus()
        }
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The tunnel and client go first, then the callbacks, then the scope that runs the
        // remaining coroutines.
        teardown()
        unregisterNetworkCallbacks()
        scope.cancel()
        super.onDestroy()
    }

    override fun onRevoke() {
        stopVpn()
    }

    // ---- Connect, reconnect, stop ----

    private fun startVpn(intent: Intent) {
        // The intent is kept, because later attempts read credentials and options from it.
        connectIntent = intent
        host = intent.getStringExtra(Extras.HOST).orEmpty()
        port = intent.getIntExtra(Extras.PORT, DEFAULT_PORT)
        registerNetworkCallbacks()
        // The first pick excludes no network and runs before the first client creates its sockets.
        underlyingNetwork = resolveUnderlyingSelection(emptySet())
        reconnect(resumeFrom = null, attempt = 0)
        startTicker()
    }

    private fun nonBlankSetting(name: String): String? = connectIntent.getStringExtra(name)?.takeIf { it.isNotBlank() }

    private val notificationSpeedEnabled: Boolean
        get() = connectIntent.getBooleanExtra(Extras.NOTIFICATION_SPEED_ENABLED, false)

    /** Connects a new client in the background, resuming resumeFrom's session when given. */
    @Synchronized
    private fun reconnect(resumeFrom: AetherClientHandle?, attempt: Int) {
        // Synchronized with onLinkLost, so a retry and a link loss cannot both replace the client
        // at once.
        connectJob?.cancel()
        val previous = client
        client = null
        // resumeFrom stays open here because clientConfig still reads its session, id, counter and
        // window.
        if (previous !== resumeFrom) previous?.close()
        // Only the first attempt says connecting; retries announce themselves in connectAttempt
        // after the delay.
        if (attempt == 0) setState("connecting", "Connecting to $host:$port")
        connectJob = scope.launch { connectAttempt(resumeFrom, attempt) }
    }

    private suspend fun connectAttempt(resumeFrom: AetherClientHandle?, attempt: Int) {
        if (attempt > 0) {
            setState("reconnecting", "Reconnecting in ${nextRetryMs / 1000.0} s (attempt $attempt)")
            delay(nextRetryMs)
        }
        val next = clientFactory.create(clientConfig(resumeFrom))
        client = next
        try {
            next.connect(connectIntent.getStringExtra(Extras.USER).orEmpty(), connectIntent.getStringExtra(Extras.PASS))
            // Checked after each step, so an attempt cancelled by a newer reconnect does not
            // install a tunnel.
            currentCoroutineContext().ensureActive()
            bringUpTunnel(next)
            currentCoroutineContext().ensureActive()
        } catch (e: Exception) {
            if (!currentCoroutineContext().isActive) {
                // A cancelled attempt clears the client field only if it still holds this client.
                if (client === next) client = null
                next.close()
                return
            }
            val (reasonCode, recoverable) = classifyFailure(e)
            val message = e.message ?: e.javaClass.simpleName
            // Identity and authentication failures stop the service; every other failure is
            // retried.
            if (!recoverable) return failFatally(reasonCode, message)
            // A failed attempt that still has a session id and keys becomes the one to resume
            // from; otherwise the earlier resumeFrom carries over to the next try.
            val keptSession = next.sessionId != 0 && next.session != null
            onLinkLost(next, reasonCode, message, attempt + 1, if (keptSession) next else resumeFrom)
            return
        }
        onConnected(next)
    }

    /**
     * With resumeFrom the new client starts from its session, id, send counter and window; with
     * null it does a full handshake.
     */
    private fun clientConfig(resumeFrom: AetherClientHandle?): AetherClientConfig = AetherClientConfig(
        host = host,
        port = port,
        onPacketReceived = AetherVpnServiceOnStartCommandPacketClosure(this),
        onTunData = AetherVpnServiceOnStartCommandTunDataClosure(this),
        onSocketCreated = AetherVpnServiceOnStartCommandSocketClosure(this),
        onUdpSocketCreated = AetherVpnServiceOnStartCommandUdpSocketClosure(this),
        serverIdentityPin = nonBlankSetting(Extras.SERVER_KEY),
        allowUnpinnedIdentity = connectIntent.getBooleanExtra(Extras.ALLOW_UNPINNED_IDENTITY, false),
        existingSession = resumeFrom?.session,
        existingSessionId = resumeFrom?.sessionId ?: 0,
        existingSendSeq = resumeFrom?.sendSeq ?: 0L,
        existingReplayWindow = resumeFrom?.replayWindow,
        enableUdpDataPath = true,
        powerPolicyProvider = AetherVpnServiceOnStartCommandPowerPolicyClosure(this),
    )

    /** The proxy on the new client; the interface unless one with the same settings is up. */
    private suspend fun bringUpTunnel(connected: AetherClientHandle) {
        // Each new client gets its own proxy, even when the interface is kept.
        proxy?.stop()
        proxy = startProxy(connected)
        val prefix = prefixLength(connected.assignedNetmask)
        val settings = "${connected.assignedIp}/$prefix ${connected.assignedRoutes} ${connected.assignedDns} ${connected.assignedMtu}"
        // Settings equal to the live interface's mean nothing needs rebuilding.
        if (tunInterface != null && settings == tunSettings) return
        val facade = builderFacadeFactory?.invoke(this) ?: RealAetherVpnBuilderFacade(Builder())
        facade.setSession("AetherGate ($host)")
        facade.setMtu(connected.assignedMtu ?: DEFAULT_MTU)
        facade.addAddress(connected.assignedIp, prefix)
        if (connected.assignedIpv6.isNotBlank()) {
            facade.addAddress(connected.assignedIpv6, connected.assignedIpv6Netmask.toIntOrNull() ?: 64)
        }
        // Routes arrive as "address/prefix" strings.
        connected.assignedRoutes.forEach { facade.addRoute(it.substringBefore('/'), it.substringAfter('/').toInt()) }
        connected.assignedDns.forEach { facade.addDnsServer(it) }
        // The HTTP proxy is set only when startProxy managed to bind.
        if (proxy != null) facade.setHttpProxy("127.0.0.1", AetherLocalHttpProxy.DEFAULT_PORT)
        facade.setUnderlyingNetworks(underlyingNetwork?.let { arrayOf(it) })
        val established = facade.establish() ?: throw IllegalStateException("VPN interface could not be established")
        // The new interface is installed before the old one closes, so the old reader thread sees
        // the change and stops.
        val previous = tunInterface
        tunSettings = settings
        tunOutput = FileOutputStream(established.fileDescriptor)
        tunInterface = established
        runCatching { previous?.close() }
        startReadingTun(established)
    }

    /** A proxy just stopped frees its port once its accept loop has ended: a few tries. */
    private suspend fun startProxy(connected: AetherClientHandle): AetherLocalHttpProxy? {
        // Up to 20 tries 50 ms apart, about one second; after that the tunnel comes up without a
        // proxy.
        repeat(20) {
            try {
                return AetherLocalHttpProxy(connected).also { it.start() }
            } catch (e: BindException) {
                delay(50L)
            }
        }
        return null
    }

    private fun onConnected(connected: AetherClientHandle) {
        // Success clears the backoff, so the next loss starts again at the first delay.
        retryAttempt = 0
        nextRetryMs = 0L
        lastTunnelTrafficAt = System.currentTimeMillis()
        setState("connected", "Connected", "Connected to $host:$port (${connected.assignedIp})")
        // These requests go through the control queue; REGISTER_HOST and CONNECT_TO_HOST are sent
        // only when the intent set them.
        scope.launch {
            connected.sendControl(PacketType.CLIENT_PORTAL_STATE_CHECK, "{}")
            connected.sendControl(PacketType.CLIENT_LOCATION_CHECK, "{}")
            connected.sendControl(
                PacketType.CLIENT_UPDATE_CHECK,
                JSONObject().put("version_code", VERSION_CODE).put("version_name", VERSION_NAME).toString(),
            )
            nonBlankSetting(Extras.REGISTER_HOST)?.let {
                connected.sendControl(PacketType.REGISTER_HOST, JSONObject().put("name", it).toString())
            }
            nonBlankSetting(Extras.CONNECT_TO_HOST)?.let {
                connected.sendControl(PacketType.CONNECT_TO_HOST, JSONObject().put("name", it).toString())
            }
        }
    }

    /** A lost link or a failed attempt: report it, then reconnect after the backoff. */
    @Synchronized
    private fun onLinkLost(
        lost: AetherClientHandle,
        reasonCode: String,
        message: String = "Connection to $host:$port lost",
        attempt: Int = 1,
        resumeFrom: AetherClientHandle? = lost,
    ) {
        // Ignores a client that was already replaced. closeForReconnect keeps its session so the
        // next attempt can resume it.
        if (client !== lost) return
        lost.closeForReconnect()
        retryAttempt = attempt
        nextRetryMs = retryDelayMs(attempt)
        state = "reconnecting"
        reportError(reasonCode, message, recoverable = true, showModal = false)
        reconnect(resumeFrom, attempt)
    }

    private fun failFatally(reasonCode: String, message: String) {
        // Stopping first clears the retry fields, so the report carries 0 for both.
        stopVpn("error", "Error: $message", message)
        reportError(reasonCode, message, recoverable = false, showModal = true)
    }

    private fun stopVpn(newState: String = "disconnected", status: String = "Disconnected", message: String = "") {
        // Teardown comes before the state change, and stopSelf comes after the foreground
        // notification is removed.
        teardown()
        setState(newState, status, message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun teardown() {
        // Network callbacks stay registered; onDestroy removes them.
        connectJob?.cancel()
        tickerJob?.cancel()
        client?.close()
        client = null
        proxy?.stop()
        proxy = null
        val previous = tunInterface
        // Cleared before the close, so the reader thread's check fails and it ends.
        tunInterface = null
        tunOutput = null
        runCatching { previous?.close() }
        retryAttempt = 0
        nextRetryMs = 0L
    }

    /** REPAIR and a returning network: the client reconnects itself, resuming its session. */
    private fun repair() {
        // Skipped while a connect attempt is running or when there is no client. A failed repair
        // goes through onLinkLost as attempt 1, resuming from the same client.
        val current = client
        if (current == null || connectJob?.isActive == true) return publishStatus()
        setState("reconnecting", "Repairing the connection")
        scope.launch {
            try {
                current.repairConnection()
                if (client === current) setState("connected", "Connected", "Connection to $host:$port repaired")
            } catch (e: Exception) {
                onLinkLost(current, "repair_failed")
            }
        }
    }

    private fun applyLocationSelection(locationId: String) {
        // An unknown id is ignored. While idle the choice is only stored; otherwise a fresh
        // connect starts with no session to resume.
        val choice = AetherSurfaceStateStore.locationChoices(this).firstOrNull { it.locationId == locationId } ?: return
        AetherSurfaceStateStore.persistLocationChoice(this, choice)
        host = choice.publicHost
        port = choice.vpnPort
        if (client == null && connectJob?.isActive != true) return publishStatus()
        reconnect(resumeFrom = null, attempt = 0)
    }

    private fun sendPortalAction(vararg fields: Pair<String, Any>) {
        val current = client
        if (current == null || !current.isConnected) {
            return reportError("not_connected", "Connect first to manage shared access", recoverable = true, showModal = true)
        }
        // The pairs become one JSON object, for example action revoke_session_share with its
        // share_id.
        scope.launch { current.sendControl(PacketType.CLIENT_PORTAL_STATE_CHECK, JSONObject(mapOf(*fields)).toString()) }
    }

    /**
     * Matches the wording of AetherClient's messages: "server identity verification failed" and
     * "authentication failed" are fatal, and everything else is retried.
     */
    private fun classifyFailure(e: Exception): Pair<String, Boolean> {
        val text = e.message.orEmpty()
        return when {
            "identity" in text -> "identity_rejected" to false
            "authentication" in text -> "auth_failed" to false
            else -> "connection_failed" to true
        }
    }

    /**
     * Attempt 1 gives 500 ms, 2 gives 1000, 3 gives 2000, and attempt 7 would give 32000, which is
     * capped to 30000. The shift is clamped to 10.
     */
    private fun retryDelayMs(attempt: Int): Long =
        (FIRST_RETRY_DELAY_MS shl (attempt - 1).coerceIn(0, 10)).coerceAtMost(MAX_RETRY_DELAY_MS)

    // ---- The interface ----

    private fun startReadingTun(pfd: ParcelFileDescriptor) {
        // One daemon thread per interface; it stops when the interface is replaced or cleared, or
        // when a read fails.
        Thread({
            val input = FileInputStream(pfd.fileDescriptor)
            val buffer = ByteArray(MAX_PACKET_SIZE)
            while (tunInterface === pfd) {
                val length = runCatching { input.read(buffer) }.getOrDefault(-1)
                if (length < 0 || tunInterface !== pfd) break
                txBytes.addAndGet(length.toLong())
                lastTunnelTrafficAt = System.currentTimeMillis()
                val current = client
                // Packets read while no connected client exists are dropped; a send failure is
                // ignored.
                if (current != null && current.isConnected) runCatching { current.sendPacketDataSync(buffer, 0, length) }
            }
        }, "AetherVpnTunReader").apply { isDaemon = true }.start()
    }

    internal fun writeToTun(buffer: ByteArray, offset: Int, length: Int) {
        // Does nothing without an interface, and write errors are logged instead of thrown.
        val output = tunOutput ?: return
        try {
            synchronized(output) { output.write(buffer, offset, length) }
            rxBytes.addAndGet(length.toLong())
            lastTunnelTrafficAt = System.currentTimeMillis()
        } catch (e: IOException) {
            Log.w(TAG, "Interface write failed: ${e.message}")
        }
    }

    private fun prefixLength(netmask: String): Int {
        val parts = netmask.split('.').mapNotNull { it.toIntOrNull() }
        return if (parts.size == 4) parts.sumOf { Integer.bitCount(it) } else 24
    }

    // ---- Packets from the relay ----

    internal fun handleIncomingPacket(packet: Packet) {
        // A payload that is not valid JSON is logged and otherwise ignored.
        val text = String(packet.payload, Charsets.UTF_8)
        try {
            when (packet.type) {
                PacketType.CLIENT_PORTAL_STATE -> onPortalState(JSONObject(text), text)
                PacketType.CLIENT_LOCATION_LIST -> onLocationList(JSONObject(text), text)
                PacketType.CLIENT_NOTICE -> onNotice(JSONObject(text))
                PacketType.ERROR -> {
                    val error = JSONObject(text)
                    reportError(error.optString("code"), error.optString("message"), recoverable = true, showModal = true)
                }
                else -> Unit
            }
        } catch (e: Exception) {
            Log.w(TAG, "Bad ${packet.type} payload: ${e.message}")
        }
    }

    private fun onPortalState(portal: JSONObject, raw: String) {
        AetherSurfaceStateStore.updatePortalState(this, portal)
        broadcast(Broadcasts.ACCOUNT_STATE_UPDATE) {
            putExtra(Extras.PORTAL_STATE_JSON, raw)
            putExtra(Extras.ACCOUNT_USERNAME, portal.optString("username"))
            putExtra(Extras.ACCOUNT_TIER, portal.optString("tier"))
            putExtra(Extras.ACCOUNT_TIER_LABEL, portal.optString("tier_label"))
            portal.optJSONObject("share_result")?.let { putExtra(Extras.SHARE_RESULT_JSON, it.toString()) }
        }
    }

    private fun onLocationList(list: JSONObject, raw: String) {
        val locations = list.getJSONArray("locations")
        // The saved id from preferences picks the location, then the first entry; an empty list
        // gives empty strings and a count of 1.
        val all = (0 until locations.length()).map { locations.getJSONObject(it) }
        val savedId = getSharedPreferences("AetherGatePrefs", MODE_PRIVATE).getString("selectedLocationId", null)
        val selected = all.firstOrNull { it.optString("location_id") == savedId } ?: all.firstOrNull() ?: JSONObject()
        AetherSurfaceStateStore.updateLocationState(
            context = this,
            selectedLocationId = selected.optString("location_id"),
            selectedLocationName = selected.optString("display_name"),
            selectedCellId = selected.optString("cell_id"),
            selectedResidencyClass = selected.optString("residency_class"),
            activeLocationCount = maxOf(1, all.size),
            locationsJson = raw,
        )
        broadcast(Broadcasts.LOCATION_LIST_UPDATE) { putExtra(Extras.LOCATIONS_JSON, raw) }
    }

    private fun onNotice(notice: JSONObject) {
        broadcast(Broadcasts.UPDATE_NOTICE) {
            putExtra(Extras.NOTICE_ID, notice.optString("id"))
            putExtra(Extras.NOTICE_TITLE, notice.optString("title"))
            putExtra(Extras.NOTICE_BODY, notice.optString("body"))
            putExtra(Extras.NOTICE_SEVERITY, notice.optString("severity", "info"))
            putExtra(Extras.NOTICE_DOWNLOAD_URL, notice.optString("download_url"))
            putExtra(Extras.NOTICE_VERSION_CODE, notice.optInt("version_code"))
            putExtra(Extras.NOTICE_VERSION_NAME, notice.optString("version_name"))
        }
    }

    // ---- Power policy ----

    internal fun currentTunnelPowerPolicy(): TunnelPowerPolicy = when {
        // A visible activity always gets the active policy, whatever the traffic.
        activityVisible -> TunnelPowerPolicy.active()
        System.currentTimeMillis() - lastTunnelTrafficAt >= QUIET_IDLE_AFTER_MS -> TunnelPowerPolicy.quietIdle()
        else -> TunnelPowerPolicy.backgroundIdle()
    }

    private fun setActivityVisible(visible: Boolean) {
        activityVisible = visible
        // Coming to the foreground wakes a sleeping UDP probe loop so the UDP path is checked
        // again.
        if (visible) client?.resumeUdpProbingIfSleeping()
        publishStatus()
    }

    // ---- Underlying networks ----

    internal fun bindAndProtectSocket(socket: Socket) {
        // protect keeps the relay socket out of the tunnel; a failed bind is ignored, and a null
        // network leaves the socket on the default route.
        protect(socket)
        runCatching { underlyingNetwork?.bindSocket(socket) }
    }

    internal fun bindAndProtectDatagramSocket(socket: DatagramSocket) {
        protect(socket)
        runCatching { underlyingNetwork?.bindSocket(socket) }
    }

    internal fun inspectNetworkCapabilities(network: Network): NetworkCapabilities? =
        connectivityManager?.getNetworkCapabilities(network)

    /**
     * Requires internet capability and excludes VPN transports, so the service's own tunnel is
     * never picked.
     */
    internal fun isEligibleUnderlyingNetwork(capabilities: NetworkCapabilities?): Boolean =
        capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    internal fun handleUnderlyingNetworkCandidate(network: Network, reason: String) {
        val recovering = awaitingUnderlyingRecovery
        // The same network is ignored unless it returns after a loss.
        if (network == underlyingNetwork && !recovering) return
        Log.i(TAG, "Underlying network $network ($reason)")
        underlyingNetwork = network
        awaitingUnderlyingRecovery = false
        // Only a live interface is told about the new network.
        if (tunInterface != null) setUnderlyingNetworks(arrayOf(network))
        val current = client
        // With no client, or during a connect attempt, only the network changes; new sockets bind
        // to it.
        if (current == null || connectJob?.isActive == true) return publishStatus()
        if (recovering) {
            handoffState = "recovered"
            return repair()
        }
        handoffState = "migrating"
        publishStatus()
        // The migration result only updates handoffState; a failed migration does not start a
        // reconnect.
        scope.launch {
            val migrated = runCatching { current.migrateNetwork(network).success }.getOrDefault(false)
            handoffState = if (migrated) "migrated" else "migration_failed"
            publishStatus()
        }
    }

    internal fun handleUnderlyingNetworkLost(network: Network) {
        // Only loss of the current underlying network matters.
        if (network != underlyingNetwork) return
        val replacement = resolveUnderlyingSelection(setOf(network))
        if (replacement != null) return handleUnderlyingNetworkCandidate(replacement, "replaces_lost_network")
        underlyingNetwork = null
        awaitingUnderlyingRecovery = true
        handoffState = "awaiting_network"
        if (tunInterface != null) setUnderlyingNetworks(null)
        publishStatus()
    }

    @Suppress("DEPRECATION")
    private fun resolveUnderlyingSelection(excluded: Set<Network>): Network? {
        val manager = connectivityManager ?: return null
        val isExcluded = AetherVpnServiceResolveUnderlyingSelectionClosure(excluded)
        return (listOfNotNull(activeNetworkProvider()) + manager.allNetworks)
            .distinct()
            .filterNot(isExcluded)
            .firstOrNull { isEligibleUnderlyingNetwork(inspectNetworkCapabilities(it)) }
    }

    private fun registerNetworkCallbacks() {
        val manager = connectivityManager ?: return
        // Registers only once; repeated connect intents reuse the same callbacks.
        if (networkCallbacks.isNotEmpty()) return
        activeNetworkProvider = { manager.activeNetwork }
        val defaultCallback = AetherVpnServiceCreateUnderlyingNetworkCallbackClosure("default", this)
        val internetCallback = AetherVpnServiceCreateUnderlyingNetworkCallbackClosure("internet", this)
        manager.registerDefaultNetworkCallback(defaultCallback)
        manager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            internetCallback,
        )
        networkCallbacks += listOf(defaultCallback, internetCallback)
    }

    private fun unregisterNetworkCallbacks() {
        networkCallbacks.forEach { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallbacks.clear()
    }

    // ---- Status, stats, errors, notification ----

    private fun broadcast(action: String, extras: Intent.() -> Unit) =
        sendBroadcast(Intent(action).setPackage(packageName).apply(extras))

    /**
     * Every state change also reaches the status broadcast and the notification.
     */
    private fun setState(newState: String, status: String, message: String = "") {
        state = newState
        statusText = status
        statusMessage = message
        publishStatus()
        updateNotification()
    }

    private fun publishStatus() {
        val policy = currentTunnelPowerPolicy()
        val current = client
        val metrics = current?.migrationMetricsSnapshot()
        broadcast(Broadcasts.STATUS_UPDATE) {
            putExtra(Extras.STATUS, statusText)
            putExtra(Extras.MESSAGE, statusMessage)
            putExtra(Extras.STATE, state)
            putExtra(Extras.HEALTH_STATE, state)
            putExtra(Extras.RETRY_ATTEMPT, retryAttempt)
            putExtra(Extras.NEXT_RETRY_MS, nextRetryMs)
            putExtra(Extras.ACTIVITY_VISIBLE, activityVisible)
            putExtra(Extras.TUNNEL_POWER_MODE, policy.mode.wireValue)
            putExtra(Extras.TCP_KEEPALIVE_INTERVAL_MS, policy.tcpKeepaliveIntervalMs)
            putExtra(Extras.UDP_KEEPALIVE_INTERVAL_MS, policy.udpKeepaliveIntervalMs)
            putExtra(Extras.HANDOFF_STATE, handoffState)
            // Client fields and migration metrics are added only while a client exists.
            if (current == null || metrics == null) return@broadcast
            putExtra(Extras.SESSION_ID, current.sessionId)
            putExtra(Extras.UDP_PROBE_STATE, current.powerStateSnapshot().udpProbeState.wireValue)
            putExtra(Extras.LAST_PROBE_SENT_AT_MS, current.lastProbeSentAtMillis)
            putExtra(Extras.LAST_SUCCESSFUL_PROBE_AT_MS, current.lastSuccessfulProbeAtMillis)
            putExtra(Extras.LAST_ACTIVITY_AT_MS, current.lastActivityAtMillis)
            putExtra(Extras.MIGRATION_ATTEMPTS, metrics.attempts)
            putExtra(Extras.MIGRATION_FAILURES, metrics.failures)
            putExtra(Extras.MIGRATION_SUCCESS_RATE, metrics.successRate)
            putExtra(Extras.MIGRATION_AVERAGE_LATENCY_MS, metrics.averageLatencyMs)
            metrics.lastLatencyMs?.let { putExtra(Extras.MIGRATION_LAST_LATENCY_MS, it) }
        }
        AetherSurfaceStateStore.updateStatus(
            this, statusText, state, handoffState = handoffState, lastHandoffLatencyMs = metrics?.lastLatencyMs,
        )
    }

    private fun reportError(reasonCode: String, message: String, recoverable: Boolean, showModal: Boolean) {
        broadcast(Broadcasts.ERROR_REPORT) {
            putExtra(Extras.REASON_CODE, reasonCode)
            putExtra(Extras.MESSAGE, message)
            putExtra(Extras.RECOVERABLE, recoverable)
            putExtra(Extras.SHOW_MODAL, showModal)
            putExtra(Extras.RETRY_ATTEMPT, retryAttempt)
            putExtra(Extras.NEXT_RETRY_MS, nextRetryMs)
        }
        // Diagnostics are sent only when enabled, to the configured endpoint or else to one
        // derived from the host.
        if (!connectIntent.getBooleanExtra(Extras.DIAGNOSTICS_ENABLED, false)) return
        HttpAetherDiagnosticsReporter().reportAsync(
            this,
            nonBlankSetting(Extras.DIAGNOSTICS_ENDPOINT) ?: HttpAetherDiagnosticsReporter.endpointForHost(host),
            AetherDiagnosticEvent(
                kind = "connection_failure",
                state = state,
                reasonCode = reasonCode,
                message = message,
                recoverable = recoverable,
                showModal = showModal,
                retryAttempt = retryAttempt,
                nextRetryMs = nextRetryMs,
                host = host,
                port = port,
                sessionId = client?.sessionId ?: 0,
            ),
        )
    }

    /** Once a second: speeds and a lost link. */
    private fun startTicker() {
        // Only one ticker runs. Counters are reset each second, so the speeds are bytes per
        // second.
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (isActive) {
                delay(1_000L)
                rxSpeed = rxBytes.getAndSet(0L)
                txSpeed = txBytes.getAndSet(0L)
                val current = client
                // Link loss is checked only in the connected state, so retries and repairs are not
                // interrupted.
                if (state != "connected" || current == null) continue
                if (!current.isConnected) {
                    onLinkLost(current, "link_lost")
                    continue
                }
                publishStats()
            }
        }
    }

    private fun publishStats() {
        broadcast(Broadcasts.STATS_UPDATE) {
            putExtra(Extras.RX_SPEED, rxSpeed)
            putExtra(Extras.TX_SPEED, txSpeed)
        }
        AetherSurfaceStateStore.updateStats(this, rxSpeed, txSpeed)
        if (notificationSpeedEnabled) updateNotification()
    }

    /**
     * Skipped while disconnected. Calling startForeground again with the same id refreshes the
     * shown notification.
     */
    @Synchronized
    private fun updateNotification() {
        if (state == "disconnected") return
        val channel = NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val text = if (notificationSpeedEnabled && state == "connected") {
            "$statusText - Down ${AetherSurfaceStateStore.formatSpeed(rxSpeed)}  Up ${AetherSurfaceStateStore.formatSpeed(txSpeed)}"
        } else {
            statusText
        }
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }
}
