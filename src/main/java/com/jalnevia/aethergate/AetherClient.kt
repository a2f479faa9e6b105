/*
 * Runs one encrypted relay connection over TCP, with an optional UDP data path to the relay and
 * direct UDP sessions with peers. connect opens a socket and either resumes the stored session or
 * does a key handshake and login; start then launches the read, send and keepalive coroutines on a
 * scope that openSocket rebuilds for each socket. close cancels that scope and closes both
 * sockets. Outgoing tunnel packets go straight to an established peer when the IPv4 destination
 * matches, over UDP once a relay keepalive has come back that way, and over TCP otherwise. The
 * session, sequence counter and replay window outlive close, so a later client can resume with
 * them.
 */
package com.jalnevia.aethergate

import android.net.Network
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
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
import org.json.JSONObject

/** Client of the AetherGate relay (README: wire protocol). */
class AetherClient(private val config: AetherClientConfig) {
    companion object {
        private const val TAG = "AetherClient"
        /**
         * Used three ways: the TCP connect timeout, the read timeout during handshake and login
         * (start resets it to 0), and how long openStream waits for an answer.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
        /**
         * migrateNetwork reports probe_timeout when no keepalive answer arrives within this time.
         */
        private const val MIGRATION_PROBE_TIMEOUT_MS = 1_500L
        /**
         * A decrypted peer frame equal to these bytes marks the peer session ESTABLISHED instead
         * of being passed on as tunnel data.
         */
        private val P2P_PROBE = "P2P_PROBE".toByteArray()
    }

    /**
     * handshake replaces this; a value from config lets connect try a resume instead.
     */
    var session = config.existingSession ?: CryptoSession()
        private set
    /**
     * 0 means there is no session to resume, and connect only tries a resume when this is nonzero
     * and the key is derived.
     */
    @Volatile var sessionId = config.existingSessionId
        private set
    /**
     * sealed increments before use, so after a handshake resets it to 0 the first sealed frame
     * carries seq 1.
     */
    private val seqCounter = AtomicLong(config.existingSendSeq)
    val sendSeq get() = seqCounter.get()
    /**
     * One window checks relay frames from both TCP and UDP; peer sessions have their own.
     */
    var replayWindow = config.existingReplayWindow ?: ReplayProtection()
        private set
    @Volatile var isConnected = false
        private set
    /**
     * Replaced only by an ok answer from login or resume. A key that is missing or JSON null makes
     * the string getters return "" and assignedMtu return null.
     */
    @Volatile private var assignment = JSONObject()
    val assignedIp get() = assignment.str("assigned_ip") ?: ""
    val assignedNetmask get() = assignment.str("netmask") ?: ""
    val assignedGateway get() = assignment.str("gateway") ?: ""
    val assignedIpv6 get() = assignment.str("ipv6") ?: ""
    val assignedIpv6Netmask get() = assignment.str("ipv6_netmask") ?: ""
    val assignedMtu: Int? get() = if (assignment.isNull("mtu")) null else assignment.optInt("mtu")
    val assignedDns get() = assignment.strings("dns")
    val assignedRoutes get() = assignment.strings("routes")
    /**
     * Each field is null when its key is absent, and all four are null when tunnel_health itself
     * is absent.
     */
    val tunnelHealth get() = assignment.optJSONObject("tunnel_health").let {
        AetherTunnelHealth(it?.str("state"), it?.str("reason_code"), it?.bool("nat_enabled"), it?.bool("manual_configuration_required"))
    }
    /**
     * Keyed by the peer's UDP endpoint; udpReadLoop sends datagrams from a listed endpoint to
     * handleP2P with that peer's keys.
     */
    val p2pSessions = ConcurrentHashMap<InetSocketAddress, P2PSessionContext>()
    val migrationGeneration = AtomicLong(0)

    /** Peer tunnel address -> the peer's UDP endpoint. */
    private val p2pPeers = ConcurrentHashMap<String, InetSocketAddress>()
    /**
     * Stream id 0 is never looked up here: handle passes id 0 DATA to onTunData. A callback gets
     * an empty array on STREAM_CLOSE.
     */
    private val streams = ConcurrentHashMap<Int, (ByteArray) -> Unit>()
    /**
     * openStream adds an entry before sending, and STREAM_OPEN_RESP removes and completes it.
     */
    private val pendingOpens = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()
    private var username: String? = null
    private var password: String? = null

    // One connection's state, made anew by each connect.
    private var scope = CoroutineScope(Dispatchers.IO)
    @Volatile private var socket: Socket? = null
    @Volatile private var output: OutputStream? = null
    private var controlQueue = Channel<Packet>(Channel.BUFFERED)
    private var dataQueue = Channel<Packet>(Channel.BUFFERED)
    @Volatile private var udpSocket: DatagramSocket? = null

    /**
     * IDLE until openUdp sets FAST; the probe loop moves it down to SLEEPING on misses; a relay
     * keepalive over UDP sets CONFIRMED; close sets IDLE again.
     */
    @Volatile private var udpState = UdpProbeState.IDLE
    /**
     * Compared with each probe's send time to decide whether that probe was answered.
     */
    @Volatile private var udpAnsweredAt = 0L
    /**
     * CONFLATED, so several wakes before the loop reads collapse into one.
     */
    private val udpWake = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var lastActivityAt = 0L
    @Volatile private var lastProbeSentAt = 0L
    /**
     * A StateFlow, so migrateNetwork can wait for the first value at or after its own start time;
     * keepalive answers over TCP update it too.
     */
    private val probeAnsweredAt = MutableStateFlow(0L)

    /**
     * Guarded by its own lock, and one entry is added per migrateNetwork call, including calls
     * made while not connected.
     */
    private val migrationResults = mutableListOf<SocketMigrationResult>()

    fun lastActivityAtMillis() = lastActivityAt
    fun lastSuccessfulProbeAtMillis() = probeAnsweredAt.value
    fun lastProbeSentAtMillis() = lastProbeSentAt

    private fun now() = System.currentTimeMillis()

    /**
     * A provider that throws falls back to the default policy, so the loops keep running.
     */
    private fun policy() = runCatching { config.powerPolicyProvider() }.getOrElse { AetherClientDefaultPowerPolicyClosure() }

    /**
     * A resume is tried only with a derived key and a nonzero id. A refused or failed resume is
     * followed by a fresh socket, then a full handshake and login. Any exception closes everything
     * before it is rethrown.
     */
    suspend fun connect(username: String, password: String?) = withContext(Dispatchers.IO) {
        this@AetherClient.username = username
        this@AetherClient.password = password
        try {
            val canResume = session.isSessionKeyDerived && sessionId != 0
            var input = openSocket()
            // runCatching turns an exception during resume into false, which leads to the full
            // handshake.
            val resumed = canResume && runCatching { resume(input) }.getOrDefault(false)
            if (!resumed) {
                if (canResume) input = openSocket()
                handshake(input)
                login(input, username, password)
            }
            start(input)
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    private fun openSocket(): DataInputStream {
        // close first cancels the previous scope and closes the old TCP and UDP sockets, so loops
        // bound to the old connection stop.
        close()
        val s = Socket()
        // The callback sees the socket before it connects, so it can be configured for the route
        // it will use.
        config.onSocketCreated(s)
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
        s.soTimeout = CONNECT_TIMEOUT_MS
        // Takes the same lock as close, so a close cannot run between the swaps of scope, queues,
        // socket and stream.
        synchronized(this) {
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w(TAG, "Background task failed", e) })
            controlQueue = Channel(Channel.BUFFERED)
            dataQueue = Channel(Channel.BUFFERED)
            socket = s
            output = s.getOutputStream()
        }
        return DataInputStream(BufferedInputStream(s.getInputStream()))
    }

    private fun handshake(input: DataInputStream) {
        // A full handshake starts from fresh keys, a new replay window and sequence 0.
        session = CryptoSession()
        replayWindow = ReplayProtection()
        seqCounter.set(0)
        val clientPem = session.publicBytes
        // The client's public key goes out unencrypted in the first frame; the reply is also read
        // raw.
        output!!.write(Packet(PacketType.HANDSHAKE_INIT, clientPem).pack())
        val resp = readFrame(input)
        val json = json(resp.payload)
        val serverPem = json.getString("public_key").toByteArray()
        val pin = config.serverIdentityPin
        // With no pin the key is taken only when allowUnpinnedIdentity is set, and its SHA-256
        // fingerprint is logged.
        if (pin.isNullOrBlank()) {
            if (!config.allowUnpinnedIdentity) throw SecurityException("server identity verification failed: no identity key pinned")
            val digest = MessageDigest.getInstance("SHA-256").digest(session.loadPublicKey(serverPem).encoded)
            Log.w(TAG, "Relay identity not pinned; accepting key ${digest.joinToString("", transform = AetherClientPublicKeyFingerprintHexClosure)}")
        } else {
            // The signature must cover the server key bytes followed by the client key bytes and
            // verify against the pinned key; a pin that does not parse fails the same way.
            val identity = runCatching { session.loadPublicKey(pin.toByteArray()) }.getOrNull()
            val signature = Base64.decode(json.getString("signature"), Base64.DEFAULT)
            if (identity == null || !session.verifySignature(signature, serverPem + clientPem, identity)) {
                // AetherVpnService.classifyFailure finds "identity" in this message and stops
                // instead of retrying.
                throw SecurityException("server identity verification failed")
            }
        }
        // The key is derived only after the identity check has passed; the session id comes from
        // the reply header.
        session.deriveSessionKey(serverPem)
        sessionId = resp.sessionId
    }

    private fun login(input: DataInputStream, username: String, password: String?) {
        val answer = exchange(input, PacketType.AUTH_LOGIN, JSONObject().put("username", username).put("password", password ?: ""))
        // The service finds "authentication" in this message and treats it as fatal.
        if (!answer.optBoolean("ok")) throw IOException("authentication failed: ${answer.optString("error", "refused")}")
    }

    /**
     * Exceptions propagate to connect's runCatching; a reply without ok true returns false.
     */
    private fun resume(input: DataInputStream) =
        exchange(input, PacketType.SESSION_RESUME, JSONObject().put("session_id", sessionId)).optBoolean("ok")

    /** The relay's answer to [request], kept as the assignment when ok. */
    private fun exchange(input: DataInputStream, type: PacketType, request: JSONObject): JSONObject {
        // Sealed with the next sequence number, which the relay checks like any other frame.
        writeTcp(type, request.toString().toByteArray())
        // The reply must decrypt and pass the replay window; otherwise this fails instead of
        // returning.
        val answer = json(open(readFrame(input)) ?: throw IOException("the relay's answer did not open"))
        if (answer.optBoolean("ok")) assignment = answer
        return answer
    }

    /**
     * isNull is true for a missing key as well as a JSON null.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

    private fun JSONObject.bool(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)

    private fun JSONObject.strings(key: String): List<String> =
        optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()

    private fun start(input: DataInputStream) {
        // The socket, stream and queues are captured now, so these loops keep using this
        // connection even after openSocket replaces the fields.
        val s = socket!!
        // No read timeout from here on: readLoop blocks until a frame arrives or the socket
        // closes.
        s.soTimeout = 0
        val out = output!!
        val control = controlQueue
        val data = dataQueue
        lastActivityAt = now()
        isConnected = true
        scope.launch { readLoop(s, input) }
        scope.launch { sendLoop(out, control, data) }
        scope.launch { keepaliveLoop(control) }
        if (config.enableUdpDataPath) {
            // The first UDP socket is not bound to any particular network.
            openUdp(null)
            scope.launch { udpProbeLoop() }
        }
    }

    private fun readFrame(input: DataInputStream): Packet {
        // readFully throws at end of stream, and a short header or payload ends readLoop.
        val header = ByteArray(Packet.HEADER_SIZE).also { input.readFully(it) }
        val info = Packet.parseHeader(header) ?: throw IOException("bad frame header")
        val payload = ByteArray(info.length).also { input.readFully(it) }
        return Packet(info.type, payload, info.sessionId, info.sequenceNumber)
    }

    /**
     * Decrypts with the packet's own sequence number; the replay window is updated only after
     * decryption succeeds, and null on either failure makes callers drop the frame.
     */
    private fun open(packet: Packet, crypto: CryptoSession = session, window: ReplayProtection = replayWindow) =
        crypto.decryptWithSeq(packet.payload, packet.sequenceNumber)?.takeIf { window.checkAndUpdate(packet.sequenceNumber) }

    /**
     * Each call with the default seq uses up one counter value.
     */
    private fun sealed(type: PacketType, plain: ByteArray, seq: Long = seqCounter.incrementAndGet()) =
        Packet(type, session.encryptWithSeq(plain, seq), sessionId, seq)

    private fun writeTcp(type: PacketType, plain: ByteArray, out: OutputStream = output!!) {
        // The seq is taken inside the lock, so frames reach the stream in sequence order even when
        // sendLoop and sendStreamDataSync write at the same time.
        synchronized(out) { out.write(sealed(type, plain).pack()) }
    }

    private fun readLoop(s: Socket, input: DataInputStream) {
        // Any exception ends the loop; frames that do not open are skipped with continue.
        runCatching {
            while (true) {
                val packet = readFrame(input)
                handle(packet, open(packet) ?: continue, viaUdp = false)
            }
        }
        // Closes only when the socket is still this loop's socket, so a stale loop ending after a
        // reconnect leaves the new connection alone.
        synchronized(this) { if (socket === s) close() }
    }

    private fun handle(packet: Packet, plain: ByteArray, viaUdp: Boolean) {
        when (packet.type) {
            PacketType.DATA -> {
                lastActivityAt = now()
                // The first four bytes are a big-endian stream id. For 00 00 00 05 followed by
                // data, stream 5's callback gets a copy of the data; for id 0 the tunnel callback
                // gets the same array at offset 4.
                val streamId = ByteBuffer.wrap(plain).int
                if (streamId == 0) config.onTunData?.invoke(plain, 4, plain.size - 4)
                else streams[streamId]?.invoke(plain.copyOfRange(4, plain.size))
            }
            PacketType.KEEPALIVE -> {
                // A keepalive answer on either path counts for migrateNetwork; only one over UDP
                // confirms the UDP path and wakes a sleeping probe loop.
                probeAnsweredAt.value = now()
                if (viaUdp) {
                    udpAnsweredAt = probeAnsweredAt.value
                    val previous = udpState
                    udpState = UdpProbeState.CONFIRMED
                    if (previous == UdpProbeState.SLEEPING) udpWake.trySend(Unit)
                }
            }
            // Only a waiting opener is completed; an answer after openStream has given up finds no
            // entry and is dropped.
            PacketType.STREAM_OPEN_RESP -> pendingOpens.remove(json(plain).optInt("stream_id"))?.complete(plain)
            PacketType.STREAM_CLOSE -> streams[json(plain).optInt("stream_id")]?.invoke(ByteArray(0))
            PacketType.P2P_CONNECT_REQ -> {
                val req = json(plain)
                val ip = req.getString("ip")
                val port = req.getInt("port")
                // Records which UDP endpoint serves the peer's tunnel address before the upgrade
                // is launched with the peer key.
                p2pPeers[req.getString("peer_ip")] = InetSocketAddress(ip, port)
                scope.launch(block = AetherClientAttemptP2PUpgradeClosure(ip, port, this, req.getString("key")))
            }
            else -> config.onPacketReceived(Packet(packet.type, plain, packet.sessionId, packet.sequenceNumber))
        }
    }

    private fun json(plain: ByteArray) = JSONObject(String(plain))

    /** Control frames go before stream frames. */
    private suspend fun sendLoop(out: OutputStream, control: Channel<Packet>, data: Channel<Packet>) {
        // Queued packets hold plain payloads and are sealed here, so sequence numbers follow write
        // order; a null selection ends the loop.
        while (true) {
            val packet = select<Packet?> {
                control.onReceiveCatching(AetherClientStartSendingControlPacketClosure())
                data.onReceiveCatching(AetherClientStartSendingDataPacketClosure())
            } ?: return
            writeTcp(packet.type, packet.payload, out)
        }
    }

    private suspend fun keepaliveLoop(control: Channel<Packet>) {
        while (true) {
            // The policy is read again each round, so a change in power mode takes effect at the
            // next interval.
            delay(policy().tcpKeepaliveIntervalMs)
            lastProbeSentAt = now()
            control.send(Packet(PacketType.KEEPALIVE, ByteArray(0)))
        }
    }

    /** Keeps the session and its counters for the next client's resume. */
    fun closeForReconnect() = close()

    /**
     * Requires an earlier connect for the stored credentials; connect itself resumes the session
     * when it can.
     */
    suspend fun repairConnection() = connect(checkNotNull(username), password)

    /**
     * Leaves session, sessionId, the sequence counter and the replay window as they are; closing
     * the sockets also unblocks the threads in readFrame and receive.
     */
    @Synchronized
    fun close() {
        isConnected = false
        scope.cancel()
        controlQueue.close()
        dataQueue.close()
        socket?.close()
        udpSocket?.close()
        udpSocket = null
        udpState = UdpProbeState.IDLE
    }

    suspend fun sendControl(type: PacketType, payload: String?) {
        // Sealed later by sendLoop; suspends while the buffer is full.
        controlQueue.send(Packet(type, payload?.toByteArray() ?: ByteArray(0)))
    }

    fun sendPacketDataSync(input: ByteArray, offset: Int, length: Int): Boolean {
        // Path order: an established peer, then the relay over UDP once confirmed, then TCP as
        // stream 0. Relay UDP goes to the TCP peer's address and config.port.
        if (!isConnected) return false
        lastActivityAt = now()
        if (sendDirect(input, offset, length)) return true
        if (udpState != UdpProbeState.CONFIRMED) return sendStreamDataSync(0, input, offset, length)
        sendUdp(sealed(PacketType.DATA, dataPayload(0, input, offset, length)), socket!!.inetAddress, config.port)
        return true
    }

    /**
     * For example, stream 0 with 3 bytes gives 7 bytes: 00 00 00 00 followed by the data.
     */
    private fun dataPayload(streamId: Int, input: ByteArray, offset: Int, length: Int) =
        ByteArray(4 + length).also { ByteBuffer.wrap(it).putInt(streamId).put(input, offset, length) }

    suspend fun openStream(targetHost: String, targetPort: Int, streamId: Int): Boolean {
        val response = CompletableDeferred<ByteArray>()
        // Registered before sending, so an answer that arrives quickly still finds its waiter; the
        // finally removes it after a timeout too.
        pendingOpens[streamId] = response
        try {
            val body = JSONObject().put("stream_id", streamId).put("host", targetHost).put("port", targetPort)
            dataQueue.send(Packet(PacketType.STREAM_OPEN, body.toString().toByteArray()))
            val answer = withTimeoutOrNull(CONNECT_TIMEOUT_MS.toLong(), AetherClientOpenStreamStatusClosure(response))
            // No answer within the timeout, or one without ok true, gives false.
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
        lastActivityAt = now()
        // Writes on the caller's thread and skips the queues, using the same lock as sendLoop.
        writeTcp(PacketType.DATA, dataPayload(streamId, input, offset, length))
        return true
    }

    suspend fun sendStreamClose(streamId: Int) {
        dataQueue.send(Packet(PacketType.STREAM_CLOSE, JSONObject().put("stream_id", streamId).toString().toByteArray()))
    }

    private fun openUdp(network: Network?) {
        // The new socket is installed before the old one closes, so the old read loop's receive
        // fails and that loop returns.
        val s = DatagramSocket()
        config.onUdpSocketCreated(s)
        network?.bindSocket(s)
        val previous = udpSocket
        udpSocket = s
        previous?.close()
        // Only IDLE becomes FAST; a CONFIRMED or backing-off state carries over to the new socket.
        if (udpState == UdpProbeState.IDLE) udpState = UdpProbeState.FAST
        scope.launch { udpReadLoop(s) }
    }

    private fun udpReadLoop(s: DatagramSocket) {
        val buffer = ByteArray(65_535)
        while (true) {
            val datagram = DatagramPacket(buffer, buffer.size)
            if (runCatching { s.receive(datagram) }.isFailure) return
            val frame = DataInputStream(ByteArrayInputStream(buffer, 0, datagram.length))
            // Datagrams that do not parse as a frame are skipped.
            val packet = runCatching { readFrame(frame) }.getOrNull() ?: continue
            val peer = p2pSessions[InetSocketAddress(datagram.address, datagram.port)]
            // The source endpoint decides the keys: a known peer uses its own session and window,
            // and anything else uses the relay session.
            if (peer != null) handleP2P(peer, packet) else handle(packet, open(packet) ?: continue, viaUdp = true)
        }
    }

    private suspend fun udpProbeLoop() {
        // Consecutive unanswered probes. Starting from FAST with no answers, the ninth miss comes
        // after about 4×250 + 3×500 + 2×1000 = 4500 ms and sets SLEEPING.
        var misses = 0
        while (isConnected) {
            if (udpState == UdpProbeState.SLEEPING) {
                // A wake resets misses; FAST is set only if handle has not already set CONFIRMED.
                udpWake.receive()
                misses = 0
                if (udpState == UdpProbeState.SLEEPING) udpState = UdpProbeState.FAST
                continue
            }
            val policy = policy()
            val interval = when (udpState) {
                UdpProbeState.FAST -> 250L
                UdpProbeState.NORMAL -> 500L
                UdpProbeState.SLOW -> 1_000L
                else -> policy.udpKeepaliveIntervalMs
            }
            val sentAt = now()
            if (policy.allowUdpProbing) sendMigrationProbes()
            delay(interval)
            // With probing off, misses and state stay frozen.
            if (!policy.allowUdpProbing) continue
            if (udpAnsweredAt >= sentAt) {
                misses = 0
            } else {
                misses++
                udpState = when {
                    misses < 4 -> UdpProbeState.FAST
                    misses < 7 -> UdpProbeState.NORMAL
                    misses < 9 -> UdpProbeState.SLOW
                    else -> UdpProbeState.SLEEPING
                }
            }
        }
    }

    fun resumeUdpProbingIfSleeping() {
        if (udpState == UdpProbeState.SLEEPING) udpWake.trySend(Unit)
    }

    fun sendMigrationProbes() {
        lastProbeSentAt = now()
        // A UDP probe consumes a relay sequence number. Without UDP a keepalive is queued instead,
        // and trySend drops it when the queue is full or closed.
        if (udpSocket != null) sendUdp(sealed(PacketType.KEEPALIVE, ByteArray(0)), socket!!.inetAddress, config.port)
        else controlQueue.trySend(Packet(PacketType.KEEPALIVE, ByteArray(0)))
    }

    fun sendUdp(packet: Packet, address: InetAddress, port: Int) {
        // Throws when no UDP socket is open.
        val s = udpSocket ?: throw IOException("UDP path is off")
        val bytes = packet.pack()
        s.send(DatagramPacket(bytes, bytes.size, address, port))
    }

    suspend fun migrateNetwork(network: Network?) = withContext(Dispatchers.IO) {
        // Each call takes a new generation, which the follow-up probe receives.
        val generation = migrationGeneration.incrementAndGet()
        val start = now()
        // A call while not connected is still recorded, as a failure with latency 0.
        val result = if (!isConnected) {
            SocketMigrationResult(false, 0, "not_connected")
        } else {
            if (config.enableUdpDataPath) {
                openUdp(network)
                resumeUdpProbingIfSleeping()
            }
            sendMigrationProbes()
            scope.launch(block = AetherClientMigrateNetworkFollowUpProbeClosure(generation, this@AetherClient))
            // Any keepalive answer at or after start counts, whether it came back over UDP or TCP.
            val answeredAt = withTimeoutOrNull(MIGRATION_PROBE_TIMEOUT_MS) { probeAnsweredAt.first { it >= start } }
            if (answeredAt != null) SocketMigrationResult(true, answeredAt - start, "migrated")
            else SocketMigrationResult(false, now() - start, "probe_timeout")
        }
        synchronized(migrationResults) { migrationResults += result }
        result
    }

    /**
     * For example, 4 attempts with successes at 100, 200 and 300 ms give 1 failure, rate 0.75,
     * average 200 and last 300.
     */
    fun migrationMetricsSnapshot() = synchronized(migrationResults) {
        val attempts = migrationResults.size.toLong()
        val latencies = migrationResults.filter { it.success }.map { it.latencyMs }
        SocketMigrationMetrics(
            attempts, latencies.size.toLong(), attempts - latencies.size,
            if (attempts == 0L) 0.0 else latencies.size.toDouble() / attempts,
            if (latencies.isEmpty()) 0.0 else latencies.average(),
            latencies.lastOrNull(),
        )
    }

    fun powerStateSnapshot() =
        policy().let { AetherClientPowerSnapshot(it.mode, it.tcpKeepaliveIntervalMs, it.udpKeepaliveIntervalMs, udpState) }

    /**
     * Two hex digits per byte, for example "0aff" gives 10 and -1.
     */
    fun hexStringToByteArray(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun p2pFrame(context: P2PSessionContext, plain: ByteArray): Packet {
        // Each peer has its own counter, incremented under the context's lock; these frames carry
        // session id 0.
        val seq = synchronized(context) { ++context.sendSeq }
        return Packet(PacketType.DATA, context.session.encryptWithSeq(plain, seq), 0, seq)
    }

    private fun handleP2P(context: P2PSessionContext, packet: Packet) {
        val plain = open(packet, context.session, context.replayWindow) ?: return
        // Any frame that opens refreshes lastRxTime, which keeps maintainP2P from ending.
        context.lastRxTime = now()
        if (plain.contentEquals(P2P_PROBE)) context.status = P2PStatus.ESTABLISHED
        else config.onTunData?.invoke(plain, 0, plain.size)
    }

    private fun sendDirect(input: ByteArray, offset: Int, length: Int): Boolean {
        if (p2pPeers.isEmpty() || length < 20 || input[offset].toInt() and 0xF0 != 0x40) return false
        val destination = (16..19).joinToString(".") { (input[offset + it].toInt() and 0xFF).toString() }
        val target = p2pPeers[destination] ?: return false
        val context = p2pSessions[target]?.takeIf { it.status == P2PStatus.ESTABLISHED } ?: return false
        sendUdp(p2pFrame(context, input.copyOfRange(offset, offset + length)), target.address, target.port)
        return true
    }

    /**
     * Sends a probe every UDP keepalive interval and stops after more than three intervals without
     * a peer frame; with a 1000 ms interval that is 3000 ms.
     */
    suspend fun maintainP2P(context: P2PSessionContext, address: InetAddress, port: Int) {
        val target = InetSocketAddress(address, port)
        try {
            while (isConnected) {
                sendUdp(p2pFrame(context, P2P_PROBE), address, port)
                val interval = policy().udpKeepaliveIntervalMs
                delay(interval)
                if (now() - context.lastRxTime > interval * 3) break
            }
        } finally {
            // Removes the session and every peer address that maps to this endpoint, so sendDirect
            // falls back to the relay.
            p2pSessions.remove(target)
            p2pPeers.values.remove(target)
        }
    }
}
