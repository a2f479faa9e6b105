package com.jalnevia.aethergate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.BindException
import java.net.DatagramSocket
import java.net.Socket
import java.util.Locale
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
        private const val QUIET_IDLE_AFTER_MS = 5 * 60_000L
        private const val MAX_RETRY_DELAY_MS = 30_000L
        private const val FIRST_RETRY_DELAY_MS = 500L
        private const val STATUS_HISTORY_SIZE = 20
        private const val PROXY_START_TRIES = 20
        private const val VERSION_CODE = 4
        private const val VERSION_NAME = "0.0.0.1906"

        var clientFactory: AetherClientFactory = object : AetherClientFactory {
            override fun create(config: AetherClientConfig): AetherClientHandle = RealAetherClientHandle(AetherClient(config))
        }
        var builderFacadeFactory: ((AetherVpnService) -> AetherVpnBuilderFacade)? = null
    }

    @Volatile internal var underlyingNetwork: Network? = null
    @Volatile internal var awaitingUnderlyingRecovery: Boolean = false
    internal var activeNetworkProvider: () -> Network? = { null }

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.e(TAG, "Service task failed", e) },
    )

    // Connection settings from the last connect intent (or the applied location).
    @Volatile private var host = ""
    @Volatile private var port = DEFAULT_PORT
    @Volatile private var username = ""
    @Volatile private var password: String? = null
    @Volatile private var serverKey: String? = null
    @Volatile private var allowUnpinnedIdentity = false
    @Volatile private var registerHost: String? = null
    @Volatile private var connectToHost: String? = null
    @Volatile private var diagnosticsEnabled = false
    @Volatile private var diagnosticsEndpoint: String? = null
    @Volatile private var notificationSpeedEnabled = false

    // What runs.
    @Volatile private var client: AetherClientHandle? = null
    @Volatile private var proxy: AetherLocalHttpProxy? = null
    @Volatile private var tunInterface: ParcelFileDescriptor? = null
    @Volatile private var tunOutput: FileOutputStream? = null
    @Volatile private var tunFacade: AetherVpnBuilderFacade? = null
    @Volatile private var tunSettings = ""
    @Volatile private var connectJob: Job? = null
    @Volatile private var tickerJob: Job? = null
    private val networkCallbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
    private var inForeground = false

    // Status the service holds and reports.
    @Volatile private var state = "disconnected"
    @Volatile private var statusText = "Disconnected"
    @Volatile private var statusMessage = ""
    @Volatile private var retryAttempt = 0
    @Volatile private var nextRetryMs = 0L
    @Volatile private var consecutiveReconnectFailures = 0
    @Volatile private var reconnectReason = ""
    @Volatile private var reconnectGeneration = 0
    @Volatile private var activityVisible = true
    @Volatile private var lastTunnelTrafficAt = System.currentTimeMillis()
    @Volatile private var lastPowerMode: TunnelPowerMode? = null
    @Volatile private var handoffState = "stable"
    @Volatile private var underlyingTransport = "unknown"
    @Volatile private var underlyingValidated = false
    @Volatile private var networkGeneration = 0
    @Volatile private var lastNetworkChangeAt = 0L
    @Volatile private var lastMigration: SocketMigrationResult? = null
    private val statusHistory = ArrayDeque<String>()
    private val rxBytes = AtomicLong()
    private val txBytes = AtomicLong()
    private val totalRx = AtomicLong()
    private val totalTx = AtomicLong()
    @Volatile private var rxSpeed = 0L
    @Volatile private var txSpeed = 0L

    private val connectivityManager: ConnectivityManager?
        get() = getSystemService(ConnectivityManager::class.java)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            AetherGateAndroidContract.Actions.QUERY_STATUS -> publishStatus()
            AetherGateAndroidContract.Actions.STOP -> stopVpn()
            AetherGateAndroidContract.Actions.REPAIR -> repair("repair")
            AetherGateAndroidContract.Actions.SET_ACTIVITY_VISIBLE -> setActivityVisible(
                intent.getBooleanExtra(AetherGateAndroidContract.Extras.ACTIVITY_VISIBLE, true),
            )
            AetherGateAndroidContract.Actions.REQUEST_SESSION_SHARE -> sendPortalAction(
                JSONObject()
                    .put("action", "create_session_share")
                    .put("label", intent.getStringExtra(AetherGateAndroidContract.Extras.SHARE_LABEL).orEmpty())
                    .put("ttl_hours", intent.getIntExtra(AetherGateAndroidContract.Extras.SHARE_TTL_HOURS, 24)),
            )
            AetherGateAndroidContract.Actions.REVOKE_SESSION_SHARE -> sendPortalAction(
                JSONObject()
                    .put("action", "revoke_session_share")
                    .put("share_id", intent.getStringExtra(AetherGateAndroidContract.Extras.SHARE_ID).orEmpty()),
            )
            AetherGateAndroidContract.Actions.APPLY_LOCATION_SELECTION -> applyLocationSelection(
                intent.getStringExtra(AetherGateAndroidContract.Extras.SELECTED_LOCATION_ID).orEmpty(),
            )
            null -> if (intent?.hasExtra(AetherGateAndroidContract.Extras.HOST) == true) startVpn(intent) else publishStatus()
            else -> Log.w(TAG, "Unknown action ${intent.action}")
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        teardown()
        unregisterNetworkCallbacks()
        scope.cancel()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.i(TAG, "VPN permission revoked")
        stopVpn()
    }

    // ---- Connect, reconnect, stop ----

    private fun startVpn(intent: Intent) {
        val extras = AetherGateAndroidContract.Extras
        host = intent.getStringExtra(extras.HOST).orEmpty().trim()
        port = intent.getIntExtra(extras.PORT, DEFAULT_PORT)
        username = intent.getStringExtra(extras.USER).orEmpty()
        password = intent.getStringExtra(extras.PASS)
        serverKey = intent.getStringExtra(extras.SERVER_KEY)?.takeIf { it.isNotBlank() }
        allowUnpinnedIdentity = intent.getBooleanExtra(extras.ALLOW_UNPINNED_IDENTITY, false)
        registerHost = intent.getStringExtra(extras.REGISTER_HOST)?.takeIf { it.isNotBlank() }
        connectToHost = intent.getStringExtra(extras.CONNECT_TO_HOST)?.takeIf { it.isNotBlank() }
        diagnosticsEnabled = intent.getBooleanExtra(extras.DIAGNOSTICS_ENABLED, false)
        diagnosticsEndpoint = intent.getStringExtra(extras.DIAGNOSTICS_ENDPOINT)?.takeIf { it.isNotBlank() }
        notificationSpeedEnabled = intent.getBooleanExtra(extras.NOTIFICATION_SPEED_ENABLED, false)
        Log.i(TAG, "Connect requested to $host:$port as $username")
        registerNetworkCallbacks()
        underlyingNetwork = resolveUnderlyingSelection(emptySet())
        underlyingNetwork?.let { noteUnderlyingNetwork(it) }
        reconnect(resumeFrom = null, reason = "user_connect", firstAttempt = 0)
        startTicker()
    }

    /** Replaces the current client and connects in the background, resuming resumeFrom's session when given. */
    @Synchronized
    private fun reconnect(resumeFrom: AetherClientHandle?, reason: String, firstAttempt: Int) {
        connectJob?.cancel()
        val previous = client
        client = null
        if (previous !== resumeFrom) previous?.close()
        reconnectReason = reason
        reconnectGeneration++
        consecutiveReconnectFailures = 0
        if (firstAttempt == 0) setState("connecting", "Connecting to $host:$port")
        connectJob = scope.launch { connectLoop(resumeFrom, firstAttempt) }
    }

    private suspend fun connectLoop(firstResumeFrom: AetherClientHandle?, firstAttempt: Int) {
        var resumeFrom = firstResumeFrom
        var attempt = firstAttempt
        while (true) {
            if (attempt > 0) {
                retryAttempt = attempt
                nextRetryMs = retryDelayMs(attempt)
                setState("reconnecting", "Reconnecting in ${nextRetryMs / 1000.0} s (attempt $attempt)")
                delay(nextRetryMs)
            }
            val next = clientFactory.create(clientConfig(resumeFrom))
            client = next
            try {
                next.connect(username, password)
                currentCoroutineContext().ensureActive()
                bringUpTunnel(next)
                currentCoroutineContext().ensureActive()
            } catch (e: Exception) {
                if (!currentCoroutineContext().isActive) {
                    if (client === next) client = null
                    next.close()
                    return
                }
                val (reasonCode, recoverable) = classifyFailure(e)
                val message = e.message ?: e.javaClass.simpleName
                Log.w(TAG, "Connection attempt failed ($reasonCode): $message")
                if (!recoverable) {
                    client = null
                    next.close()
                    failFatally(reasonCode, message)
                    return
                }
                attempt++
                consecutiveReconnectFailures++
                retryAttempt = attempt
                nextRetryMs = retryDelayMs(attempt)
                state = "reconnecting"
                reportError(reasonCode, message, recoverable = true, showModal = false)
                next.closeForReconnect()
                if (next.sessionId != 0 && next.session != null) resumeFrom = next
                continue
            }
            onConnected(next)
            return
        }
    }

    private fun clientConfig(resumeFrom: AetherClientHandle?): AetherClientConfig = AetherClientConfig(
        host = host,
        port = port,
        onPacketReceived = AetherVpnServiceOnStartCommandClosure5x1(this),
        onTunData = AetherVpnServiceOnStartCommandClosure5x2(this),
        onSocketCreated = AetherVpnServiceOnStartCommandClosure5x3(this),
        onUdpSocketCreated = AetherVpnServiceOnStartCommandClosure5x4(this),
        serverIdentityPin = serverKey,
        allowUnpinnedIdentity = allowUnpinnedIdentity,
        existingSession = resumeFrom?.session,
        existingSessionId = resumeFrom?.sessionId ?: 0,
        existingSendSeq = resumeFrom?.sendSeq ?: 0L,
        existingReplayWindow = resumeFrom?.replayWindow,
        enableUdpDataPath = true,
        powerPolicyProvider = AetherVpnServiceOnStartCommandClosure5x5(this),
    )

    /** The local proxy on the new client, and the interface unless the one in place has these same settings. */
    private suspend fun bringUpTunnel(connected: AetherClientHandle) {
        proxy?.stop()
        proxy = startProxy(connected)
        val address = "${connected.assignedIp}/${prefixLength(connected.assignedNetmask)}"
        val settings = "$address ${connected.assignedRoutes} ${connected.assignedDns} ${connected.assignedMtu}"
        if (tunInterface != null && settings == tunSettings) return
        val facade = builderFacadeFactory?.invoke(this) ?: RealAetherVpnBuilderFacade(Builder())
        facade.setSession("AetherGate ($host)")
        facade.setMtu(connected.assignedMtu ?: DEFAULT_MTU)
        facade.addAddress(connected.assignedIp, prefixLength(connected.assignedNetmask))
        if (connected.assignedIpv6.isNotBlank()) {
            facade.addAddress(connected.assignedIpv6, connected.assignedIpv6Netmask.toIntOrNull() ?: 64)
        }
        connected.assignedRoutes.ifEmpty { listOf("0.0.0.0/0") }.forEach { route ->
            val network = route.substringBefore('/')
            facade.addRoute(network, route.substringAfter('/', if (network.contains(':')) "128" else "32").toInt())
        }
        connected.assignedDns.forEach { facade.addDnsServer(it) }
        if (proxy != null) facade.setHttpProxy("127.0.0.1", AetherLocalHttpProxy.DEFAULT_PORT)
        facade.setUnderlyingNetworks(underlyingNetwork?.let { arrayOf(it) })
        val established = facade.establish() ?: throw IllegalStateException("VPN interface could not be established")
        val previous = tunInterface
        tunFacade = facade
        tunSettings = settings
        tunOutput = FileOutputStream(established.fileDescriptor)
        tunInterface = established
        closeQuietly(previous)
        startReadingTun(established)
        Log.i(TAG, "Interface up: $address, routes ${connected.assignedRoutes}, dns ${connected.assignedDns}")
    }

    /** The port of a proxy just stopped is freed once its accept loop has ended: a few tries. */
    private suspend fun startProxy(connected: AetherClientHandle): AetherLocalHttpProxy? {
        repeat(PROXY_START_TRIES) {
            try {
                return AetherLocalHttpProxy(connected).also { it.start() }
            } catch (e: BindException) {
                delay(50L)
            }
        }
        Log.w(TAG, "Local HTTP proxy could not start: port ${AetherLocalHttpProxy.DEFAULT_PORT} is in use")
        return null
    }

    private fun onConnected(connected: AetherClientHandle) {
        retryAttempt = 0
        nextRetryMs = 0L
        consecutiveReconnectFailures = 0
        lastTunnelTrafficAt = System.currentTimeMillis()
        setState("connected", "Connected", "Connected to $host:$port (${connected.assignedIp})")
        scope.launch {
            try {
                connected.sendControl(PacketType.CLIENT_PORTAL_STATE_CHECK, "{}")
                connected.sendControl(PacketType.CLIENT_LOCATION_CHECK, "{}")
                connected.sendControl(
                    PacketType.CLIENT_UPDATE_CHECK,
                    JSONObject().put("version_code", VERSION_CODE).put("version_name", VERSION_NAME).toString(),
                )
                registerHost?.let { connected.sendControl(PacketType.REGISTER_HOST, JSONObject().put("name", it).toString()) }
                connectToHost?.let { connected.sendControl(PacketType.CONNECT_TO_HOST, JSONObject().put("name", it).toString()) }
            } catch (e: Exception) {
                Log.w(TAG, "Control requests after connect failed: ${e.message}")
            }
        }
    }

    /** A link that was up went down: reconnect with the session kept so the relay resumes it. */
    @Synchronized
    private fun onLinkLost(lost: AetherClientHandle, reasonCode: String) {
        if (client !== lost) return
        Log.w(TAG, "Tunnel link lost ($reasonCode), reconnecting with session ${lost.sessionId}")
        lost.closeForReconnect()
        retryAttempt = 1
        nextRetryMs = retryDelayMs(1)
        state = "reconnecting"
        reportError(reasonCode, "Connection to $host:$port lost", recoverable = true, showModal = false)
        reconnect(resumeFrom = lost, reason = reasonCode, firstAttempt = 1)
    }

    private fun failFatally(reasonCode: String, message: String) {
        teardown()
        retryAttempt = 0
        nextRetryMs = 0L
        setState("error", "Error: $message", message)
        reportError(reasonCode, message, recoverable = false, showModal = true)
        stopForegroundNotification()
        stopSelf()
    }

    private fun stopVpn() {
        Log.i(TAG, "Stop requested")
        teardown()
        retryAttempt = 0
        nextRetryMs = 0L
        setState("disconnected", "Disconnected")
        stopForegroundNotification()
        stopSelf()
    }

    private fun teardown() {
        connectJob?.cancel()
        connectJob = null
        tickerJob?.cancel()
        tickerJob = null
        client?.close()
        client = null
        proxy?.stop()
        proxy = null
        val previous = tunInterface
        tunInterface = null
        tunOutput = null
        tunFacade = null
        tunSettings = ""
        closeQuietly(previous)
        rxSpeed = 0L
        txSpeed = 0L
    }

    /** REPAIR and a returning network: the client reconnects itself, resuming its session. */
    private fun repair(reason: String) {
        val current = client
        if (current == null || connectJob?.isActive == true) return publishStatus()
        reconnectReason = reason
        setState("reconnecting", "Repairing the connection")
        scope.launch {
            try {
                current.repairConnection()
                if (client === current) setState("connected", "Connected", "Connection to $host:$port repaired")
            } catch (e: Exception) {
                Log.w(TAG, "Repair failed: ${e.message}")
                onLinkLost(current, "repair_failed")
            }
        }
    }

    private fun applyLocationSelection(locationId: String) {
        val choice = AetherSurfaceStateStore.locationChoices(this).firstOrNull { it.locationId == locationId }
        if (choice == null) {
            Log.w(TAG, "Unknown location $locationId")
            reportError("unknown_location", "Location $locationId is not in the list", recoverable = true, showModal = false)
            return
        }
        AetherSurfaceStateStore.persistLocationChoice(this, choice)
        Log.i(TAG, "Switching to location ${choice.locationId} at ${choice.publicHost}:${choice.vpnPort}")
        host = choice.publicHost
        port = choice.vpnPort
        if (client == null && connectJob?.isActive != true) return publishStatus()
        reconnect(resumeFrom = null, reason = "location_change", firstAttempt = 0)
        startTicker()
    }

    private fun sendPortalAction(payload: JSONObject) {
        val current = client
        if (current == null || !current.isConnected) {
            reportError("not_connected", "Connect first to manage shared access", recoverable = true, showModal = true)
            return
        }
        scope.launch {
            try {
                current.sendControl(PacketType.CLIENT_PORTAL_STATE_CHECK, payload.toString())
            } catch (e: Exception) {
                reportError("share_request_failed", e.message ?: "Request failed", recoverable = true, showModal = true)
            }
        }
    }

    private fun classifyFailure(e: Exception): Pair<String, Boolean> {
        val text = e.message.orEmpty().lowercase(Locale.US)
        return when {
            "identity" in text || "signature" in text -> "identity_rejected" to false
            "auth" in text || "login" in text || "password" in text || "credential" in text -> "auth_failed" to false
            "establish" in text -> "interface_failed" to true
            else -> "connection_failed" to true
        }
    }

    private fun retryDelayMs(attempt: Int): Long =
        (FIRST_RETRY_DELAY_MS shl (attempt - 1).coerceIn(0, 10)).coerceAtMost(MAX_RETRY_DELAY_MS)

    // ---- The interface ----

    private fun startReadingTun(pfd: ParcelFileDescriptor) {
        Thread({
            val input = FileInputStream(pfd.fileDescriptor)
            val buffer = ByteArray(MAX_PACKET_SIZE)
            while (tunInterface === pfd) {
                val length = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    if (tunInterface === pfd) Log.w(TAG, "Interface read failed: ${e.message}")
                    break
                }
                if (length < 0 || tunInterface !== pfd) break
                if (length == 0) continue
                txBytes.addAndGet(length.toLong())
                lastTunnelTrafficAt = System.currentTimeMillis()
                val current = client ?: continue
                if (!current.isConnected) continue
                try {
                    current.sendPacketDataSync(buffer, 0, length)
                } catch (e: Exception) {
                    Log.w(TAG, "Sending a packet failed: ${e.message}")
                }
            }
            Log.d(TAG, "Interface reading loop ended")
        }, "AetherVpnTunReader").apply { isDaemon = true }.start()
    }

    internal fun writeToTun(buffer: ByteArray, offset: Int, length: Int) {
        val output = tunOutput ?: return
        try {
            synchronized(output) { output.write(buffer, offset, length) }
            rxBytes.addAndGet(length.toLong())
            lastTunnelTrafficAt = System.currentTimeMillis()
        } catch (e: IOException) {
            if (tunOutput === output) Log.w(TAG, "Interface write failed: ${e.message}")
        }
    }

    private fun closeQuietly(pfd: ParcelFileDescriptor?) {
        try {
            pfd?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Closing the interface failed: ${e.message}")
        }
    }

    private fun prefixLength(netmask: String): Int {
        netmask.toIntOrNull()?.let { return it }
        val parts = netmask.split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return 24
        return parts.sumOf { Integer.bitCount(it and 0xFF) }
    }

    // ---- Packets from the relay ----

    internal fun handleIncomingPacket(packet: Packet) {
        val text = String(packet.payload, Charsets.UTF_8)
        try {
            when (packet.type) {
                PacketType.CLIENT_PORTAL_STATE -> onPortalState(JSONObject(text), text)
                PacketType.CLIENT_LOCATION_LIST -> onLocationList(JSONObject(text), text)
                PacketType.CLIENT_NOTICE -> onNotice(JSONObject(text))
                PacketType.ERROR -> {
                    val error = runCatching { JSONObject(text) }.getOrNull()
                    reportError(
                        error?.optString("code").orEmpty().ifBlank { "relay_error" },
                        error?.optString("message").orEmpty().ifBlank { text },
                        recoverable = true,
                        showModal = true,
                    )
                }
                PacketType.REGISTER_HOST_RESP, PacketType.CONNECT_TO_HOST_RESP -> Log.i(TAG, "${packet.type}: $text")
                else -> Log.d(TAG, "Unhandled packet ${packet.type}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Bad ${packet.type} payload: ${e.message}")
        }
    }

    private fun onPortalState(portal: JSONObject, raw: String) {
        AetherSurfaceStateStore.updatePortalState(this, portal)
        val extras = AetherGateAndroidContract.Extras
        val downloads = portal.optJSONObject("downloads") ?: JSONObject()
        val intent = Intent(AetherGateAndroidContract.Broadcasts.ACCOUNT_STATE_UPDATE)
            .setPackage(packageName)
            .putExtra(extras.PORTAL_STATE_JSON, raw)
            .putExtra(extras.ACCOUNT_USERNAME, portal.optString("username"))
            .putExtra(extras.ACCOUNT_TIER, portal.optString("tier"))
            .putExtra(extras.ACCOUNT_TIER_LABEL, portal.optString("tier_label"))
            .putExtra(extras.DEVICE_COUNT, portal.optInt("device_count"))
            .putExtra(extras.DEVICE_LIMIT, portal.optInt("device_limit"))
            .putExtra(extras.NETWORK_COUNT, portal.optInt("network_count"))
            .putExtra(extras.NETWORK_LIMIT, portal.optInt("network_limit"))
            .putExtra(extras.DOWNLOAD_ANDROID_AVAILABLE, downloads.optBoolean("android", true))
            .putExtra(extras.DOWNLOAD_WINDOWS_AVAILABLE, downloads.optBoolean("windows", false))
            .putExtra(extras.DOWNLOAD_LINUX_AVAILABLE, downloads.optBoolean("linux", false))
            .putExtra(extras.DOWNLOAD_OPENVPN_AVAILABLE, downloads.optBoolean("openvpn", true))
            .putExtra(extras.SESSION_MANAGER_AVAILABLE, portal.optBoolean("session_manager_available", false))
            .putExtra(extras.SESSION_SHARE_COUNT, portal.optJSONArray("session_shares")?.length() ?: 0)
            .putExtra(extras.SELECTED_CELL_ID, portal.optString("selected_cell_id", "global"))
            .putExtra(extras.SELECTED_RESIDENCY_CLASS, portal.optString("selected_residency_class", "global"))
        portal.optJSONObject("share_result")?.let { intent.putExtra(extras.SHARE_RESULT_JSON, it.toString()) }
        sendBroadcast(intent)
    }

    private fun onLocationList(list: JSONObject, raw: String) {
        val locations = list.optJSONArray("locations")
        val all = (0 until (locations?.length() ?: 0)).mapNotNull { locations?.optJSONObject(it) }
        val savedId = getSharedPreferences("AetherGatePrefs", MODE_PRIVATE).getString("selectedLocationId", null)
        val wantedId = list.optString("selected_location_id").ifBlank { savedId.orEmpty() }
        val selected = all.firstOrNull { it.optString("location_id") == wantedId } ?: all.firstOrNull()
        val count = all.size
        val selectedId = selected?.optString("location_id", "primary") ?: "primary"
        val selectedName = selected?.optString("display_name", "AetherGate") ?: "AetherGate"
        AetherSurfaceStateStore.updateLocationState(
            context = this,
            selectedLocationId = selectedId,
            selectedLocationName = selectedName,
            selectedCellId = selected?.optString("cell_id", "global") ?: "global",
            selectedResidencyClass = selected?.optString("residency_class", "global") ?: "global",
            activeLocationCount = maxOf(1, count),
            locationsJson = raw,
        )
        val extras = AetherGateAndroidContract.Extras
        sendBroadcast(
            Intent(AetherGateAndroidContract.Broadcasts.LOCATION_LIST_UPDATE)
                .setPackage(packageName)
                .putExtra(extras.LOCATIONS_JSON, raw)
                .putExtra(extras.SELECTED_LOCATION_ID, selectedId)
                .putExtra(extras.SELECTED_LOCATION_NAME, selectedName)
                .putExtra(extras.ACTIVE_LOCATION_COUNT, count),
        )
    }

    private fun onNotice(notice: JSONObject) {
        val extras = AetherGateAndroidContract.Extras
        sendBroadcast(
            Intent(AetherGateAndroidContract.Broadcasts.UPDATE_NOTICE)
                .setPackage(packageName)
                .putExtra(extras.NOTICE_ID, notice.optString("id"))
                .putExtra(extras.NOTICE_TITLE, notice.optString("title"))
                .putExtra(extras.NOTICE_BODY, notice.optString("body"))
                .putExtra(extras.NOTICE_SEVERITY, notice.optString("severity", "info"))
                .putExtra(extras.NOTICE_DOWNLOAD_URL, notice.optString("download_url"))
                .putExtra(extras.NOTICE_VERSION_CODE, notice.optInt("version_code"))
                .putExtra(extras.NOTICE_VERSION_NAME, notice.optString("version_name")),
        )
    }

    // ---- Power policy ----

    internal fun currentTunnelPowerPolicy(): TunnelPowerPolicy = when {
        activityVisible -> TunnelPowerPolicy.active()
        System.currentTimeMillis() - lastTunnelTrafficAt >= QUIET_IDLE_AFTER_MS -> TunnelPowerPolicy.quietIdle()
        else -> TunnelPowerPolicy.backgroundIdle()
    }

    private fun setActivityVisible(visible: Boolean) {
        activityVisible = visible
        Log.i(TAG, "Activity visible: $visible, power mode ${currentTunnelPowerPolicy().mode.wireValue}")
        if (visible) client?.resumeUdpProbingIfSleeping()
        publishStatus()
    }

    // ---- Underlying networks ----

    internal fun bindAndProtectSocket(socket: Socket) {
        if (!protect(socket)) Log.w(TAG, "Could not protect the tunnel socket")
        val network = underlyingNetwork ?: return
        try {
            network.bindSocket(socket)
        } catch (e: IOException) {
            Log.w(TAG, "Could not bind the tunnel socket to $network: ${e.message}")
        }
    }

    internal fun bindAndProtectDatagramSocket(socket: DatagramSocket) {
        if (!protect(socket)) Log.w(TAG, "Could not protect the UDP socket")
        val network = underlyingNetwork ?: return
        try {
            network.bindSocket(socket)
        } catch (e: IOException) {
            Log.w(TAG, "Could not bind the UDP socket to $network: ${e.message}")
        }
    }

    internal fun inspectNetworkCapabilities(network: Network): NetworkCapabilities? =
        connectivityManager?.getNetworkCapabilities(network)

    internal fun isEligibleUnderlyingNetwork(capabilities: NetworkCapabilities?): Boolean =
        capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    internal fun handleUnderlyingNetworkCandidate(network: Network, reason: String) {
        val recovering = awaitingUnderlyingRecovery
        if (network == underlyingNetwork && !recovering) {
            noteUnderlyingNetwork(network)
            return
        }
        Log.i(TAG, "Underlying network $network ($reason), recovering=$recovering")
        underlyingNetwork = network
        awaitingUnderlyingRecovery = false
        networkGeneration++
        lastNetworkChangeAt = System.currentTimeMillis()
        noteUnderlyingNetwork(network)
        applyUnderlyingNetworks(arrayOf(network))
        val current = client
        if (current == null || connectJob?.isActive == true) return publishStatus()
        if (recovering) {
            handoffState = "recovered"
            repair("network_recovered")
            return
        }
        handoffState = "migrating"
        publishStatus()
        scope.launch {
            try {
                val result = current.migrateNetwork(network)
                lastMigration = result
                handoffState = if (result.success) "migrated" else "migration_failed"
                Log.i(TAG, "Migration to $network: ${result.reasonCode} in ${result.latencyMs} ms")
            } catch (e: Exception) {
                Log.w(TAG, "Migration to $network failed: ${e.message}")
                handoffState = "migration_failed"
            }
            publishStatus()
        }
    }

    internal fun handleUnderlyingNetworkLost(network: Network) {
        if (network != underlyingNetwork) return
        val replacement = resolveUnderlyingSelection(setOf(network))
        if (replacement != null) {
            handleUnderlyingNetworkCandidate(replacement, "replaces_lost_network")
            return
        }
        Log.i(TAG, "Underlying network $network lost, waiting for another one")
        underlyingNetwork = null
        awaitingUnderlyingRecovery = true
        handoffState = "awaiting_network"
        underlyingTransport = "none"
        lastNetworkChangeAt = System.currentTimeMillis()
        applyUnderlyingNetworks(null)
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

    private fun noteUnderlyingNetwork(network: Network) {
        val capabilities = inspectNetworkCapabilities(network)
        underlyingValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        underlyingTransport = when {
            capabilities == null -> "unknown"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    private fun applyUnderlyingNetworks(networks: Array<Network>?) {
        tunFacade?.setUnderlyingNetworks(networks)
        if (tunInterface != null) setUnderlyingNetworks(networks)
    }

    private fun registerNetworkCallbacks() {
        val manager = connectivityManager ?: return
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
        val manager = connectivityManager
        networkCallbacks.forEach { callback ->
            try {
                manager?.unregisterNetworkCallback(callback)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Network callback was not registered: ${e.message}")
            }
        }
        networkCallbacks.clear()
    }

    // ---- Status, stats, errors, notification ----

    private fun setState(newState: String, status: String, message: String = "") {
        state = newState
        statusText = status
        statusMessage = message
        synchronized(statusHistory) {
            statusHistory.addLast("$newState: $status")
            while (statusHistory.size > STATUS_HISTORY_SIZE) statusHistory.removeFirst()
        }
        Log.i(TAG, "State $newState: $status")
        publishStatus()
        updateNotification()
    }

    private fun publishStatus() {
        val extras = AetherGateAndroidContract.Extras
        val policy = currentTunnelPowerPolicy()
        lastPowerMode = policy.mode
        val current = client
        val intent = Intent(AetherGateAndroidContract.Broadcasts.STATUS_UPDATE)
            .setPackage(packageName)
            .putExtra(extras.STATUS, statusText)
            .putExtra(extras.MESSAGE, statusMessage)
            .putExtra(extras.STATE, state)
            .putExtra(extras.HEALTH_STATE, state)
            .putExtra(extras.RETRY_ATTEMPT, retryAttempt)
            .putExtra(extras.NEXT_RETRY_MS, nextRetryMs)
            .putExtra(extras.CONSECUTIVE_RECONNECT_FAILURES, consecutiveReconnectFailures)
            .putExtra(extras.RECONNECT_REASON, reconnectReason)
            .putExtra(extras.RECONNECT_GENERATION, reconnectGeneration)
            .putExtra(extras.ACTIVITY_VISIBLE, activityVisible)
            .putExtra(extras.TUNNEL_POWER_MODE, policy.mode.wireValue)
            .putExtra(extras.TCP_KEEPALIVE_INTERVAL_MS, policy.tcpKeepaliveIntervalMs)
            .putExtra(extras.UDP_KEEPALIVE_INTERVAL_MS, policy.udpKeepaliveIntervalMs)
            .putExtra(extras.HANDOFF_STATE, handoffState)
            .putExtra(extras.HANDOFF_EPOCH, networkGeneration)
            .putExtra(extras.NETWORK_GENERATION, networkGeneration)
            .putExtra(extras.LAST_NETWORK_CHANGE_AT_MS, lastNetworkChangeAt)
            .putExtra(extras.UNDERLYING_TRANSPORT, underlyingTransport)
            .putExtra(extras.UNDERLYING_VALIDATED, underlyingValidated)
        lastMigration?.let { intent.putExtra(extras.HANDOFF_LATENCY_MS, it.latencyMs) }
        if (current != null) {
            val metrics = current.migrationMetricsSnapshot()
            intent.putExtra(extras.SESSION_ID, current.sessionId)
                .putExtra(extras.UDP_PROBE_STATE, current.powerStateSnapshot().udpProbeState.wireValue)
                .putExtra(extras.LAST_PROBE_SENT_AT_MS, current.lastProbeSentAtMillis)
                .putExtra(extras.LAST_SUCCESSFUL_PROBE_AT_MS, current.lastSuccessfulProbeAtMillis)
                .putExtra(extras.LAST_ACTIVITY_AT_MS, current.lastActivityAtMillis)
                .putExtra(extras.MIGRATION_ATTEMPTS, metrics.attempts)
                .putExtra(extras.MIGRATION_FAILURES, metrics.failures)
                .putExtra(extras.MIGRATION_SUCCESS_RATE, metrics.successRate)
                .putExtra(extras.MIGRATION_AVERAGE_LATENCY_MS, metrics.averageLatencyMs)
            metrics.lastLatencyMs?.let { intent.putExtra(extras.MIGRATION_LAST_LATENCY_MS, it) }
        }
        sendBroadcast(intent)
        AetherSurfaceStateStore.updateStatus(
            this,
            statusText,
            state,
            handoffState = handoffState,
            underlyingTransport = underlyingTransport,
            lastHandoffLatencyMs = lastMigration?.latencyMs,
        )
    }

    private fun reportError(reasonCode: String, message: String, recoverable: Boolean, showModal: Boolean) {
        val extras = AetherGateAndroidContract.Extras
        Log.w(TAG, "Error $reasonCode (recoverable=$recoverable): $message")
        sendBroadcast(
            Intent(AetherGateAndroidContract.Broadcasts.ERROR_REPORT)
                .setPackage(packageName)
                .putExtra(extras.REASON_CODE, reasonCode)
                .putExtra(extras.MESSAGE, message)
                .putExtra(extras.RECOVERABLE, recoverable)
                .putExtra(extras.SHOW_MODAL, showModal)
                .putExtra(extras.STATE, state)
                .putExtra(extras.RETRY_ATTEMPT, retryAttempt)
                .putExtra(extras.NEXT_RETRY_MS, nextRetryMs),
        )
        if (!diagnosticsEnabled) return
        HttpAetherDiagnosticsReporter().reportAsync(
            this,
            diagnosticsEndpoint ?: HttpAetherDiagnosticsReporter.endpointForHost(host),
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
                statusHistory = synchronized(statusHistory) { statusHistory.toList() },
                handoffState = handoffState,
                underlyingTransport = underlyingTransport,
                migrationSuccess = lastMigration?.success,
                migrationLatencyMs = lastMigration?.latencyMs,
                migrationReasonCode = lastMigration?.reasonCode,
            ),
        )
    }

    /** Once a second: speeds, a lost link, and a power mode that changed while nothing else did. */
    private fun startTicker() {
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (isActive) {
                delay(1_000L)
                rxSpeed = rxBytes.getAndSet(0L)
                txSpeed = txBytes.getAndSet(0L)
                totalRx.addAndGet(rxSpeed)
                totalTx.addAndGet(txSpeed)
                val current = client
                if (state != "connected" || current == null) continue
                if (!current.isConnected) {
                    onLinkLost(current, "link_lost")
                    continue
                }
                publishStats()
                if (currentTunnelPowerPolicy().mode != lastPowerMode) publishStatus()
            }
        }
    }

    private fun publishStats() {
        val extras = AetherGateAndroidContract.Extras
        sendBroadcast(
            Intent(AetherGateAndroidContract.Broadcasts.STATS_UPDATE)
                .setPackage(packageName)
                .putExtra(extras.RX_SPEED, rxSpeed)
                .putExtra(extras.TX_SPEED, txSpeed)
                .putExtra(extras.TOTAL_RX, totalRx.get())
                .putExtra(extras.TOTAL_TX, totalTx.get()),
        )
        AetherSurfaceStateStore.updateStats(this, rxSpeed, txSpeed)
        if (notificationSpeedEnabled) updateNotification()
    }

    @Synchronized
    private fun updateNotification() {
        if (state == "disconnected") return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW),
        )
        val text = if (notificationSpeedEnabled && state == "connected") {
            "$statusText - Down ${AetherSurfaceStateStore.formatSpeed(rxSpeed)}  Up ${AetherSurfaceStateStore.formatSpeed(txSpeed)}"
        } else {
            statusText
        }
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (state == "connected") android.R.drawable.ic_lock_lock else android.R.drawable.ic_popup_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        if (inForeground) {
            manager.notify(NOTIFICATION_ID, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
            inForeground = true
        }
    }

    @Synchronized
    private fun stopForegroundNotification() {
        if (!inForeground) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        inForeground = false
    }
}
