package com.jalnevia.aethergate

import android.net.Network
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the AetherGate relay (wire conventions: the README's wire protocol section).
 *
 * One TCP connection carries the handshake, login, control frames and streams; with
 * [AetherClientConfig.enableUdpDataPath] a UDP socket probes the relay and carries stream-0 (tunnel)
 * packets once the relay answers, and P2P sessions brokered by the relay carry a peer's packets directly.
 */
class AetherClient(private val config: AetherClientConfig) {
    companion object {
        private const val TAG = "AetherClient"
        private const val CONNECT_TIMEOUT_MS = 10_000
        /** Read timeout while the handshake, login or resume waits for the relay. */
        private const val HANDSHAKE_TIMEOUT_MS = 10_000
        private const val STREAM_OPEN_TIMEOUT_MS = 10_000L
        /** How long a migration waits for the relay to answer its probes. */
        private const val MIGRATION_PROBE_TIMEOUT_MS = 1_500L

        // Unanswered UDP probing falls FAST -> NORMAL -> SLOW -> SLEEPING: 4 probes every 250 ms,
        // 3 every 500 ms, 2 every 1 s, i.e. about 4.5 s from the first unanswered probe to SLEEPING.
        // CONFIRMED probes at the policy's udpKeepaliveIntervalMs; one unanswered probe goes back to FAST.
        private const val FAST_PROBE_INTERVAL_MS = 250L
        private const val FAST_PROBES = 4
        private const val NORMAL_PROBE_INTERVAL_MS = 500L
        private const val NORMAL_PROBES = 3
        private const val SLOW_PROBE_INTERVAL_MS = 1_000L
        private const val SLOW_PROBES = 2

        /** A P2P session is dropped after this many UDP keepalive intervals without a frame from the peer. */
        private const val P2P_SILENT_INTERVALS = 3
        private const val UDP_BUFFER_SIZE = 65_535
        private val P2P_PROBE = "P2P_PROBE".toByteArray(Charsets.US_ASCII)
    }

    var session: CryptoSession = config.existingSession ?: CryptoSession()
        private set
    @Volatile var sessionId: Int = config.existingSessionId
        private set
    private val seqCounter = AtomicLong(config.existingSendSeq)
    /** Last sequence number sent; one counter for every frame sealed with [session], on TCP and UDP. */
    val sendSeq: Long get() = seqCounter.get()
    var replayWindow: ReplayProtection = config.existingReplayWindow ?: ReplayProtection()
        private set
    @Volatile var isConnected: Boolean = false
        private set
    var assignedIp: String = ""
        private set
    var assignedNetmask: String = ""
        private set
    var assignedGateway: String = ""
        private set
    var assignedIpv6: String = ""
        private set
    var assignedIpv6Netmask: String = ""
        private set
    var assignedMtu: Int? = null
        private set
    var assignedDns: List<String> = emptyList()
        private set
    var assignedRoutes: List<String> = emptyList()
        private set
    var tunnelHealth: AetherTunnelHealth = AetherTunnelHealth(null, null, null, null)
        private set
    val p2pSessions = ConcurrentHashMap<InetSocketAddress, P2PSessionContext>()
    val migrationGeneration = AtomicLong(0)

    /** Peer tunnel address (P2P_CONNECT_REQ "peer_ip") -> the peer's UDP endpoint. */
    private val p2pPeers = ConcurrentHashMap<String, InetSocketAddress>()
    private val streams = ConcurrentHashMap<Int, (ByteArray) -> Unit>()
    private val pendingOpens = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()
    private var username: String? = null
    private var password: String? = null

    // One connection's state, made anew by each connect.
    private var scope = newScope()
    @Volatile private var socket: Socket? = null
    @Volatile private var output: OutputStream? = null
    private var controlQueue = Channel<Packet>(Channel.BUFFERED)
    private var dataQueue = Channel<Packet>(Channel.BUFFERED)
    @Volatile private var udpSocket: DatagramSocket? = null
    @Volatile private var relayAddress: InetAddress? = null

    @Volatile private var udpState = UdpProbeState.IDLE
    @Volatile private var udpAnsweredAt = 0L
    private val udpWake = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var lastActivityAt = 0L
    @Volatile private var lastProbeSentAt = 0L
    /** When a KEEPALIVE last came back from the relay (TCP or UDP). */
    private val probeAnsweredAt = MutableStateFlow(0L)

    private var migrationAttempts = 0L
    private var migrationSuccesses = 0L
    private var migrationLatencyTotal = 0L
    private var migrationLastLatency: Long? = null

    fun lastActivityAtMillis(): Long = lastActivityAt
    fun lastSuccessfulProbeAtMillis(): Long = probeAnsweredAt.value
    fun lastProbeSentAtMillis(): Long = lastProbeSentAt

    private fun newScope() = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w(TAG, "Background task failed", e) }
    )

    /** The caller's power policy; the default one when the caller's provider fails (e.g. its service is gone). */
    private fun policy(): TunnelPowerPolicy = try {
        config.powerPolicyProvider()
    } catch (e: Exception) {
        AetherClientClosure()
    }

    /**
     * Connects, resuming the held session when there is one (from [AetherClientConfig.existingSession] or an
     * earlier connect) and falling back to a full handshake and login when the relay refuses it.
     */
    suspend fun connect(username: String, password: String?): Unit = withContext(Dispatchers.IO) {
        this@AetherClient.username = username
        this@AetherClient.password = password
        try {
            val canResume = session.isSessionKeyDerived && sessionId != 0
            var input = openSocket()
            val resumed = canResume && try {
                resume(input)
            } catch (e: IOException) {
                Log.w(TAG, "Session resume failed: ${e.message}")
                false
            }
            if (!resumed) {
                if (canResume) input = openSocket()
                handshake(input)
                login(input, username, password)
            }
            start(input)
        } catch (e: Exception) {
            teardown()
            throw e
        }
    }

    private fun openSocket(): DataInputStream {
        teardown()
        val s = Socket()
        config.onSocketCreated(s)
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
        s.soTimeout = HANDSHAKE_TIMEOUT_MS
        synchronized(this) {
            scope = newScope()
            controlQueue = Channel(Channel.BUFFERED)
            dataQueue = Channel(Channel.BUFFERED)
            socket = s
            output = s.getOutputStream()
            relayAddress = s.inetAddress
        }
        return DataInputStream(BufferedInputStream(s.getInputStream()))
    }

    private fun handshake(input: DataInputStream) {
        session = CryptoSession()
        replayWindow = ReplayProtection()
        seqCounter.set(0)
        sessionId = 0
        val clientPem = session.publicBytes
        output!!.write(Packet(PacketType.HANDSHAKE_INIT, clientPem).pack())
        val resp = readFrame(input)
        if (resp.type != PacketType.HANDSHAKE_RESP) throw IOException("unexpected ${resp.type} during handshake")
        val json = JSONObject(String(resp.payload, Charsets.UTF_8))
        val serverPem = json.getString("public_key").toByteArray(Charsets.US_ASCII)
        val pin = config.serverIdentityPin
        if (pin.isNullOrBlank()) {
            if (!config.allowUnpinnedIdentity) {
                throw SecurityException("server identity verification failed: no identity key pinned")
            }
            Log.w(TAG, "Relay identity not pinned; accepting key ${fingerprint(session.loadPublicKey(serverPem).encoded)}")
        } else {
            val identity = runCatching { session.loadPublicKey(pin.toByteArray(Charsets.US_ASCII)) }.getOrNull()
            val signature = Base64.decode(json.getString("signature"), Base64.DEFAULT)
            if (identity == null || !session.verifySignature(signature, serverPem + clientPem, identity)) {
                throw SecurityException("server identity verification failed")
            }
            Log.i(TAG, "Relay identity verified: ${fingerprint(identity.encoded)}")
        }
        session.deriveSessionKey(serverPem)
        sessionId = resp.sessionId
    }

    private fun fingerprint(encoded: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("", transform = AetherClientPublicKeyFingerprintHexClosure)

    private fun login(input: DataInputStream, username: String, password: String?) {
        val body = JSONObject().put("username", username).put("password", password ?: "")
        writeTcp(PacketType.AUTH_LOGIN, body.toString().toByteArray())
        val resp = readSealed(input, PacketType.AUTH_RESP)
        if (!resp.optBoolean("ok")) throw IOException("authentication failed: ${resp.optString("error", "refused")}")
        applyAssignment(resp)
        Log.i(TAG, "Logged in as $username, session $sessionId, address $assignedIp")
    }

    private fun resume(input: DataInputStream): Boolean {
        writeTcp(PacketType.SESSION_RESUME, JSONObject().put("session_id", sessionId).toString().toByteArray())
        val resp = readFrame(input)
        val plain = if (resp.type == PacketType.SESSION_RESUME_RESP) open(resp) else null
        val json = plain?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
        if (json == null || !json.optBoolean("ok")) {
            Log.i(TAG, "Relay refused to resume session $sessionId; doing a full handshake")
            return false
        }
        applyAssignment(json)
        Log.i(TAG, "Resumed session $sessionId at seq $sendSeq")
        return true
    }

    private fun readSealed(input: DataInputStream, expected: PacketType): JSONObject {
        val packet = readFrame(input)
        val plain = open(packet) ?: throw IOException("undecryptable ${packet.type}")
        if (packet.type != expected) throw IOException("expected $expected, got ${packet.type}: ${String(plain)}")
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    private fun applyAssignment(json: JSONObject) {
        fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
        fun JSONObject.bool(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)
        fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }
        assignedIp = json.str("assigned_ip") ?: ""
        assignedNetmask = json.str("netmask") ?: ""
        assignedGateway = json.str("gateway") ?: ""
        assignedIpv6 = json.str("ipv6") ?: ""
        assignedIpv6Netmask = json.str("ipv6_netmask") ?: ""
        assignedMtu = if (json.isNull("mtu")) null else json.optInt("mtu")
        assignedDns = json.optJSONArray("dns").strings()
        assignedRoutes = json.optJSONArray("routes").strings()
        val health = json.optJSONObject("tunnel_health")
        tunnelHealth = if (health == null) AetherTunnelHealth(null, null, null, null) else AetherTunnelHealth(
            health.str("state"), health.str("reason_code"), health.bool("nat_enabled"),
            health.bool("manual_configuration_required"), health
        )
    }

    private fun start(input: DataInputStream) {
        val s = socket!!
        s.soTimeout = 0
        val out = output!!
        val control = controlQueue
        val data = dataQueue
        lastActivityAt = System.currentTimeMillis()
        isConnected = true
        scope.launch { readLoop(s, input) }
        scope.launch { sendLoop(out, control, data) }
        scope.launch { keepaliveLoop(control) }
        if (config.enableUdpDataPath) {
            openUdp(null)
            scope.launch { udpProbeLoop() }
        }
    }

    private fun readFrame(input: DataInputStream): Packet {
        val header = ByteArray(Packet.HEADER_SIZE)
        input.readFully(header)
        val info = Packet.parseHeader(header) ?: throw IOException("bad frame header")
        val payload = ByteArray(info.length)
        input.readFully(payload)
        return Packet(info.type, payload, info.sessionId, info.sequenceNumber)
    }

    /** Decrypts a frame (by default a relay frame); null when it does not open or its sequence number was seen before. */
    private fun open(packet: Packet, crypto: CryptoSession = session, window: ReplayProtection = replayWindow): ByteArray? {
        val plain = crypto.decryptWithSeq(packet.payload, packet.sequenceNumber)
        if (plain != null && window.checkAndUpdate(packet.sequenceNumber)) return plain
        Log.w(TAG, "Dropped ${packet.type} seq ${packet.sequenceNumber}: replayed or not sealed with this session")
        return null
    }

    private fun sealed(type: PacketType, plain: ByteArray, seq: Long = seqCounter.incrementAndGet()) =
        Packet(type, session.encryptWithSeq(plain, seq), sessionId, seq)

    private fun writeTcp(type: PacketType, plain: ByteArray, out: OutputStream? = output) {
        val stream = out ?: throw IOException("not connected")
        synchronized(stream) { stream.write(sealed(type, plain).pack()) }
    }

    private fun readLoop(s: Socket, input: DataInputStream) {
        try {
            while (true) {
                val packet = readFrame(input)
                handle(packet, open(packet) ?: continue, viaUdp = false)
            }
        } catch (e: Exception) {
            if (isConnected) Log.w(TAG, "Tunnel link lost: ${e.message}")
        } finally {
            synchronized(this) { if (socket === s) teardown() }
        }
    }

    private fun handle(packet: Packet, plain: ByteArray, viaUdp: Boolean) {
        when (packet.type) {
            PacketType.DATA -> {
                if (plain.size < 4) return
                lastActivityAt = System.currentTimeMillis()
                val streamId = ByteBuffer.wrap(plain).int
                if (streamId == 0) config.onTunData?.invoke(plain, 4, plain.size - 4)
                else streams[streamId]?.invoke(plain.copyOfRange(4, plain.size))
            }
            PacketType.KEEPALIVE -> {
                val now = System.currentTimeMillis()
                probeAnsweredAt.value = now
                if (viaUdp) {
                    udpAnsweredAt = now
                    val previous = udpState
                    udpState = UdpProbeState.CONFIRMED
                    if (previous != UdpProbeState.CONFIRMED) Log.i(TAG, "UDP path confirmed")
                    if (previous == UdpProbeState.SLEEPING) udpWake.trySend(Unit)
                }
            }
            PacketType.STREAM_OPEN_RESP -> pendingOpens.remove(json(plain).optInt("stream_id"))?.complete(plain)
            PacketType.STREAM_CLOSE -> streams[json(plain).optInt("stream_id")]?.invoke(ByteArray(0))
            PacketType.P2P_CONNECT_REQ -> {
                val req = json(plain)
                val ip = req.getString("ip")
                val port = req.getInt("port")
                p2pPeers[req.getString("peer_ip")] = InetSocketAddress(InetAddress.getByName(ip), port)
                scope.launch(block = AetherClientAttemptP2PUpgradeClosure(ip, port, this, req.getString("key")))
            }
            else -> config.onPacketReceived(Packet(packet.type, plain, packet.sessionId, packet.sequenceNumber))
        }
    }

    private fun json(plain: ByteArray) = JSONObject(String(plain, Charsets.UTF_8))

    /** Control frames go before stream frames: one select drains both queues onto the TCP connection. */
    private suspend fun sendLoop(out: OutputStream, control: Channel<Packet>, data: Channel<Packet>) {
        while (true) {
            val packet = select<Packet?> {
                control.onReceiveCatching(AetherClientStartSendingPacketClosure1x1x1())
                data.onReceiveCatching(AetherClientStartSendingPacketClosure1x1x2())
            } ?: return
            writeTcp(packet.type, packet.payload, out)
        }
    }

    private suspend fun keepaliveLoop(control: Channel<Packet>) {
        while (true) {
            delay(policy().tcpKeepaliveIntervalMs)
            lastProbeSentAt = System.currentTimeMillis()
            control.send(Packet(PacketType.KEEPALIVE, ByteArray(0)))
        }
    }

    fun close() {
        Log.i(TAG, "Closing session $sessionId")
        teardown()
    }

    /** Closes the connection but keeps session, sessionId, sendSeq and replayWindow for the next client's resume. */
    fun closeForReconnect() {
        Log.i(TAG, "Closing for reconnect; session $sessionId kept at seq $sendSeq")
        teardown()
    }

    suspend fun repairConnection() {
        val user = username ?: throw IllegalStateException("repair before connect")
        Log.i(TAG, "Repairing connection of session $sessionId")
        connect(user, password)
    }

    @Synchronized
    private fun teardown() {
        isConnected = false
        scope.cancel()
        controlQueue.close()
        dataQueue.close()
        socket?.close()
        socket = null
        output = null
        udpSocket?.close()
        udpSocket = null
        udpState = UdpProbeState.IDLE
    }

    suspend fun sendControl(type: PacketType, payload: String?) {
        controlQueue.send(Packet(type, payload?.toByteArray() ?: ByteArray(0)))
    }

    /** One tunnel packet: direct to an ESTABLISHED P2P peer it is addressed to, else over confirmed UDP, else TCP. */
    fun sendPacketDataSync(input: ByteArray, offset: Int, length: Int): Boolean {
        if (!isConnected) return false
        lastActivityAt = System.currentTimeMillis()
        if (sendDirect(input, offset, length)) return true
        val plain = dataPayload(0, input, offset, length)
        val udp = udpSocket
        if (udp != null && udpState == UdpProbeState.CONFIRMED) sendUdp(sealed(PacketType.DATA, plain), relayAddress!!, config.port)
        else writeTcp(PacketType.DATA, plain)
        return true
    }

    private fun dataPayload(streamId: Int, input: ByteArray, offset: Int, length: Int) =
        ByteArray(4 + length).also { ByteBuffer.wrap(it).putInt(streamId).put(input, offset, length) }

    suspend fun openStream(targetHost: String, targetPort: Int, streamId: Int): Boolean {
        val response = CompletableDeferred<ByteArray>()
        pendingOpens[streamId] = response
        try {
            val body = JSONObject().put("stream_id", streamId).put("host", targetHost).put("port", targetPort)
            dataQueue.send(Packet(PacketType.STREAM_OPEN, body.toString().toByteArray()))
            val answer = withTimeoutOrNull(STREAM_OPEN_TIMEOUT_MS, AetherClientOpenStreamStatusClosure(response))
            return answer != null && json(answer).optBoolean("ok")
        } finally {
            pendingOpens.remove(streamId)
        }
    }

    fun registerStream(id: Int, callback: (ByteArray) -> Unit) {
        streams[id] = callback
    }

    fun unregisterStream(id: Int) {
        streams.remove(id)
    }

    fun sendStreamDataSync(streamId: Int, input: ByteArray, offset: Int, length: Int): Boolean {
        if (!isConnected) return false
        lastActivityAt = System.currentTimeMillis()
        writeTcp(PacketType.DATA, dataPayload(streamId, input, offset, length))
        return true
    }

    suspend fun sendStreamClose(streamId: Int) {
        dataQueue.send(Packet(PacketType.STREAM_CLOSE, JSONObject().put("stream_id", streamId).toString().toByteArray()))
    }

    private fun openUdp(network: Network?) {
        val s = DatagramSocket()
        config.onUdpSocketCreated(s)
        network?.bindSocket(s)
        val previous = udpSocket
        udpSocket = s
        previous?.close()
        if (udpState == UdpProbeState.IDLE) udpState = UdpProbeState.FAST
        scope.launch { udpReadLoop(s) }
    }

    private fun udpReadLoop(s: DatagramSocket) {
        val buffer = ByteArray(UDP_BUFFER_SIZE)
        while (!s.isClosed) {
            val datagram = DatagramPacket(buffer, buffer.size)
            try {
                s.receive(datagram)
            } catch (e: IOException) {
                return
            }
            val info = Packet.parseHeader(buffer) ?: continue
            if (datagram.length < Packet.HEADER_SIZE + info.length) continue
            val payload = buffer.copyOfRange(Packet.HEADER_SIZE, Packet.HEADER_SIZE + info.length)
            val packet = Packet(info.type, payload, info.sessionId, info.sequenceNumber)
            val peer = p2pSessions[InetSocketAddress(datagram.address, datagram.port)]
            if (peer != null) handleP2P(peer, packet) else handle(packet, open(packet) ?: continue, viaUdp = true)
        }
    }

    /**
     * Probes the relay over UDP: FAST, NORMAL, SLOW while unanswered, then SLEEPING until
     * [resumeUdpProbingIfSleeping], an answer, or a migration; CONFIRMED probes at the policy's UDP interval.
     */
    private suspend fun udpProbeLoop() {
        var misses = 0
        while (isConnected) {
            if (udpState == UdpProbeState.SLEEPING) {
                udpWake.receive()
                misses = 0
                if (udpState == UdpProbeState.SLEEPING) udpState = UdpProbeState.FAST
                continue
            }
            val policy = policy()
            val interval = when (udpState) {
                UdpProbeState.FAST -> FAST_PROBE_INTERVAL_MS
                UdpProbeState.NORMAL -> NORMAL_PROBE_INTERVAL_MS
                UdpProbeState.SLOW -> SLOW_PROBE_INTERVAL_MS
                else -> policy.udpKeepaliveIntervalMs
            }
            if (!policy.allowUdpProbing) {
                delay(interval)
                continue
            }
            val sentAt = System.currentTimeMillis()
            sendMigrationProbes()
            delay(interval)
            if (udpAnsweredAt >= sentAt) {
                misses = 0
            } else {
                misses++
                udpState = when {
                    misses < FAST_PROBES -> UdpProbeState.FAST
                    misses < FAST_PROBES + NORMAL_PROBES -> UdpProbeState.NORMAL
                    misses < FAST_PROBES + NORMAL_PROBES + SLOW_PROBES -> UdpProbeState.SLOW
                    else -> UdpProbeState.SLEEPING
                }
                if (udpState == UdpProbeState.SLEEPING) Log.i(TAG, "UDP probes unanswered; probing sleeps")
            }
        }
    }

    fun resumeUdpProbingIfSleeping() {
        if (udpState == UdpProbeState.SLEEPING) udpWake.trySend(Unit)
    }

    /** A KEEPALIVE probe to the relay: on UDP when the UDP path is on, else on TCP. */
    fun sendMigrationProbes() {
        lastProbeSentAt = System.currentTimeMillis()
        if (udpSocket != null) sendUdp(sealed(PacketType.KEEPALIVE, ByteArray(0)), relayAddress!!, config.port)
        else controlQueue.trySend(Packet(PacketType.KEEPALIVE, ByteArray(0)))
    }

    fun sendUdp(packet: Packet, address: InetAddress, port: Int) {
        val s = udpSocket ?: throw IOException("UDP path is off")
        val bytes = packet.pack()
        s.send(DatagramPacket(bytes, bytes.size, address, port))
    }

    /** Moves the UDP path onto [network] (a new socket) and probes the relay; the result is counted in the metrics. */
    suspend fun migrateNetwork(network: Network?): SocketMigrationResult = withContext(Dispatchers.IO) {
        val generation = migrationGeneration.incrementAndGet()
        val start = System.currentTimeMillis()
        val result = if (!isConnected) {
            SocketMigrationResult(false, 0, "not_connected")
        } else {
            if (config.enableUdpDataPath) {
                openUdp(network)
                resumeUdpProbingIfSleeping()
            }
            sendMigrationProbes()
            scope.launch(block = AetherClientMigrateNetworkClosure2x2(generation, this@AetherClient))
            val answeredAt = withTimeoutOrNull(MIGRATION_PROBE_TIMEOUT_MS) { probeAnsweredAt.first { it >= start } }
            if (answeredAt != null) SocketMigrationResult(true, answeredAt - start, "migrated")
            else SocketMigrationResult(false, System.currentTimeMillis() - start, "probe_timeout")
        }
        synchronized(this@AetherClient) {
            migrationAttempts++
            if (result.success) {
                migrationSuccesses++
                migrationLatencyTotal += result.latencyMs
                migrationLastLatency = result.latencyMs
            }
        }
        Log.i(TAG, "Network migration $generation: $result")
        result
    }

    @Synchronized
    fun migrationMetricsSnapshot(): SocketMigrationMetrics = SocketMigrationMetrics(
        attempts = migrationAttempts,
        successes = migrationSuccesses,
        failures = migrationAttempts - migrationSuccesses,
        successRate = if (migrationAttempts == 0L) 0.0 else migrationSuccesses.toDouble() / migrationAttempts,
        averageLatencyMs = if (migrationSuccesses == 0L) 0.0 else migrationLatencyTotal.toDouble() / migrationSuccesses,
        lastLatencyMs = migrationLastLatency,
    )

    fun powerStateSnapshot(): AetherClientPowerSnapshot {
        val policy = policy()
        return AetherClientPowerSnapshot(policy.mode, policy.tcpKeepaliveIntervalMs, policy.udpKeepaliveIntervalMs, udpState)
    }

    fun hexStringToByteArray(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun p2pFrame(context: P2PSessionContext, plain: ByteArray): Packet {
        val seq = synchronized(context) { ++context.sendSeq }
        return Packet(PacketType.DATA, context.session.encryptWithSeq(plain, seq), 0, seq)
    }

    private fun handleP2P(context: P2PSessionContext, packet: Packet) {
        val plain = open(packet, context.session, context.replayWindow) ?: return
        context.lastRxTime = System.currentTimeMillis()
        if (plain.contentEquals(P2P_PROBE)) {
            context.status = P2PStatus.ESTABLISHED
        } else {
            lastActivityAt = context.lastRxTime
            config.onTunData?.invoke(plain, 0, plain.size)
        }
    }

    /** Sends an IPv4 packet straight to the ESTABLISHED P2P peer that owns its destination address, if any. */
    private fun sendDirect(input: ByteArray, offset: Int, length: Int): Boolean {
        if (p2pPeers.isEmpty() || length < 20 || input[offset].toInt() and 0xF0 != 0x40) return false
        val destination = (16..19).joinToString(".") { (input[offset + it].toInt() and 0xFF).toString() }
        val target = p2pPeers[destination] ?: return false
        val context = p2pSessions[target]?.takeIf { it.status == P2PStatus.ESTABLISHED } ?: return false
        sendUdp(p2pFrame(context, input.copyOfRange(offset, offset + length)), target.address, target.port)
        return true
    }

    /** Probes an ESTABLISHED peer at the UDP keepalive interval; drops the session once the peer falls silent. */
    suspend fun maintainP2P(context: P2PSessionContext, address: InetAddress, port: Int) {
        val target = InetSocketAddress(address, port)
        sendUdp(p2pFrame(context, P2P_PROBE), address, port)
        while (isConnected) {
            val interval = policy().udpKeepaliveIntervalMs
            delay(interval)
            if (System.currentTimeMillis() - context.lastRxTime > interval * P2P_SILENT_INTERVALS) break
            sendUdp(p2pFrame(context, P2P_PROBE), address, port)
        }
        Log.i(TAG, "P2P peer $target silent or link closed; dropping the session")
        p2pSessions.remove(target)
        p2pPeers.values.remove(target)
    }
}
