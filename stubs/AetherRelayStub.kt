// Stand-in for the AetherGate relay server, which cannot be had here (issue 8): a small working relay on
// loopback that speaks the tunnel protocol of ../shared/notes/wire.md over TCP and UDP on one port, with
// its HTTPS endpoints in RelayHttps.kt. Start it alone with
//   mvn -q test-compile exec:java -Drelay.port=51821 -Drelay.httpsPort=8443
package com.jalnevia.aethergate.stubs

import com.jalnevia.aethergate.CryptoSession
import com.jalnevia.aethergate.Packet
import com.jalnevia.aethergate.PacketType
import com.jalnevia.aethergate.ReplayProtection
import java.io.DataInputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** One location of CLIENT_LOCATION_LIST; vpnPort 0 = the relay's own tunnel port. */
data class RelayLocation(
    val locationId: String,
    val displayName: String,
    val region: String = "local",
    val status: String = "available",
    val loadPercent: Int = 0,
    val publicHost: String = "127.0.0.1",
    val vpnPort: Int = 0,
)

data class RelaySettings(
    val host: String = "127.0.0.1",
    val port: Int = 0,
    val httpsPort: Int = 443,
    val accounts: Map<String, String> = mapOf("demo" to "demo-pass"),
    val dns: List<String> = listOf("10.77.0.1"),
    val mtu: Int = 1400,
    val routes: List<String> = listOf("0.0.0.0/0"),
    /** Keys of CLIENT_PORTAL_STATE besides username, openvpn_profile_url, session_shares and share_result. */
    val portal: Map<String, Any> = mapOf(
        "tier" to "pro",
        "tier_label" to "Aether Pro",
        "session_manager_available" to true,
        "selected_cell_id" to "global",
        "selected_residency_class" to "global",
        "downloads" to mapOf("openvpn" to true, "android" to true, "windows" to false, "linux" to true),
        "device_count" to 1,
        "device_limit" to 5,
        "network_count" to 1,
        "network_limit" to 3,
    ),
    val locations: List<RelayLocation> = listOf(
        RelayLocation("primary", "Loopback Primary", loadPercent = 20),
        RelayLocation("secondary", "Loopback Secondary", loadPercent = 65),
        RelayLocation("standby", "Loopback Standby", status = "maintenance"),
    ),
    val latestVersionCode: Int = 5,
    val latestVersionName: String = "0.0.0.2000",
)

class AetherRelayStub(val settings: RelaySettings = RelaySettings()) {
    private val identity: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val identityPublicKeyPem: String = pem(identity.public.encoded)

    private var tcpServer: ServerSocket? = null
    private var udpSocket: DatagramSocket? = null
    private var https: RelayHttps? = null
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "AetherRelayStub").apply { isDaemon = true } }
    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<Int, RelaySession>()
    private val connections = CopyOnWriteArrayList<Socket>()
    private val hosts = ConcurrentHashMap<String, RelaySession>()
    internal val shares = ConcurrentHashMap<String, RelayShare>()
    private val nextHostPart = AtomicInteger(2)
    private val resumed = AtomicInteger()
    private val forwarded = AtomicInteger()
    private val diagnostics = CopyOnWriteArrayList<String>()
    @Volatile private var running = false

    val port: Int get() = tcpServer?.localPort ?: settings.port
    val httpsPort: Int get() = https?.port ?: settings.httpsPort
    @Volatile var answerUdpProbes: Boolean = true
    val resumedSessionCount: Int get() = resumed.get()
    val forwardedPacketCount: Int get() = forwarded.get()
    val diagnosticsReceived: List<String> get() = diagnostics.toList()

    internal class RelayShare(
        val shareId: String,
        val owner: String,
        val label: String,
        val username: String,
        val password: String,
        val expiresAtMs: Long,
    )

    private inner class RelaySession(val id: Int, val crypto: CryptoSession) {
        val replay = ReplayProtection()
        val sendSeq = AtomicLong(0)
        val streams = ConcurrentHashMap<Int, Socket>()
        @Volatile var out: OutputStream? = null
        @Volatile var username: String? = null
        @Volatile var address: String? = null
        @Volatile var udpEndpoint: InetSocketAddress? = null

        /** Seals [plain] with the next send sequence and writes it on the session's TCP socket. */
        fun send(type: PacketType, plain: ByteArray) = synchronized(this) {
            val seq = sendSeq.incrementAndGet()
            val frame = Packet(type, crypto.encryptWithSeq(plain, seq), id, seq).pack()
            try {
                out?.apply { write(frame); flush() }
            } catch (e: Exception) {
                println("[relay] session $id: send ${type.name} failed: ${e.message}")
            }
        }

        fun send(type: PacketType, json: JSONObject) = send(type, json.toString().toByteArray(Charsets.UTF_8))

        fun sendUdp(type: PacketType, plain: ByteArray, to: InetSocketAddress) = synchronized(this) {
            val seq = sendSeq.incrementAndGet()
            val frame = Packet(type, crypto.encryptWithSeq(plain, seq), id, seq).pack()
            runCatching { udpSocket?.send(DatagramPacket(frame, frame.size, to)) }
        }
    }

    fun start() {
        val bindAddress = InetAddress.getByName(settings.host)
        var attempts = 0
        while (true) {
            val tcp = ServerSocket()
            tcp.reuseAddress = true
            tcp.bind(InetSocketAddress(bindAddress, settings.port))
            try {
                udpSocket = DatagramSocket(InetSocketAddress(bindAddress, tcp.localPort))
                tcpServer = tcp
                break
            } catch (e: Exception) {
                tcp.close()
                if (settings.port != 0 || ++attempts > 10) throw e
            }
        }
        running = true
        https = RelayHttps(this).also { it.start(settings.host, settings.httpsPort) }
        thread("AetherRelayStub-tcp") { acceptLoop() }
        thread("AetherRelayStub-udp") { udpLoop() }
        println("[relay] AetherGate relay stand-in: tunnel tcp+udp ${settings.host}:$port, https ${httpsBase()}")
    }

    fun stop() {
        running = false
        runCatching { tcpServer?.close() }
        runCatching { udpSocket?.close() }
        https?.stop()
        connections.forEach { runCatching { it.close() } }
        sessions.values.forEach { s -> s.streams.values.forEach { runCatching { it.close() } } }
        pool.shutdownNow()
    }

    /** Closes every client TCP socket; the sessions stay and can be resumed. */
    fun dropConnections() {
        connections.forEach { runCatching { it.close() } }
    }

    fun trustForThisJvm() {
        https?.trustForThisJvm() ?: error("start() the relay first")
    }

    internal fun recordDiagnostics(body: String) {
        diagnostics += body
        println("[relay] diagnostics received: $body")
    }

    internal fun httpsBase(): String =
        if (httpsPort == 443) "https://${settings.host}" else "https://${settings.host}:$httpsPort"

    internal fun openVpnProfileUrl(username: String, locationId: String): String =
        "${httpsBase()}/control/api/mobile/openvpn-profile?username=${enc(username)}&location=${enc(locationId)}"

    internal fun shareBundleUrl(shareId: String) = "${httpsBase()}/control/api/mobile/session-share/$shareId"

    internal fun knowsAccount(username: String) =
        settings.accounts.containsKey(username) || shares.values.any { it.username == username }

    internal fun location(locationId: String): RelayLocation? = settings.locations.firstOrNull { it.locationId == locationId }

    internal fun locationPort(location: RelayLocation) = if (location.vpnPort == 0) port else location.vpnPort

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

    // ---- TCP ----

    private fun acceptLoop() {
        while (running) {
            val socket = try {
                tcpServer!!.accept()
            } catch (e: Exception) {
                break
            }
            socket.tcpNoDelay = true
            connections += socket
            pool.execute { serveConnection(socket) }
        }
    }

    private fun serveConnection(socket: Socket) {
        var session: RelaySession? = null
        val out = socket.getOutputStream()
        try {
            val input = DataInputStream(socket.getInputStream())
            val header = ByteArray(Packet.HEADER_SIZE)
            while (running) {
                input.readFully(header)
                val info = Packet.parseHeader(header) ?: break
                val payload = ByteArray(info.length).also { input.readFully(it) }
                when (info.type) {
                    PacketType.HANDSHAKE_INIT -> session = handshake(payload, out)
                    PacketType.SESSION_RESUME -> {
                        val existing = sessions[info.sessionId]
                        val plain = existing?.crypto?.decryptWithSeq(payload, info.sequenceNumber)
                        if (existing == null || plain == null || existing.username == null ||
                            !existing.replay.checkAndUpdate(info.sequenceNumber)
                        ) {
                            println("[relay] SESSION_RESUME for ${info.sessionId} refused")
                            val refusal = JSONObject().put("ok", false).put("error", "unknown session")
                            out.write(Packet(PacketType.SESSION_RESUME_RESP, refusal.toString().toByteArray(), info.sessionId).pack())
                            out.flush()
                        } else {
                            session = existing
                            existing.out = out
                            resumed.incrementAndGet()
                            println("[relay] session ${existing.id} resumed (${existing.username}, ${existing.address})")
                            existing.send(PacketType.SESSION_RESUME_RESP, authFields(existing))
                        }
                    }
                    else -> {
                        val s = session ?: continue
                        val plain = s.crypto.decryptWithSeq(payload, info.sequenceNumber) ?: continue
                        if (!s.replay.checkAndUpdate(info.sequenceNumber)) continue
                        try {
                            handle(s, info.type, plain, null)
                        } catch (e: Exception) {
                            println("[relay] session ${s.id}: ${info.type} failed: ${e.message}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // the connection ended; its session stays for SESSION_RESUME
        } finally {
            session?.let { if (it.out === out) it.out = null }
            connections -= socket
            runCatching { socket.close() }
        }
    }

    private fun handshake(clientPem: ByteArray, out: OutputStream): RelaySession {
        val crypto = CryptoSession()
        crypto.deriveSessionKey(clientPem)
        val serverPem = crypto.publicBytes
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(identity.private)
            update(serverPem)
            update(clientPem)
            sign()
        }
        var id: Int
        do { id = random.nextInt() and 0x7fffffff } while (id == 0 || sessions.containsKey(id))
        val session = RelaySession(id, crypto)
        sessions[id] = session
        session.out = out
        val resp = JSONObject()
            .put("public_key", String(serverPem, Charsets.US_ASCII))
            .put("signature", Base64.getEncoder().encodeToString(signature))
        synchronized(session) { out.write(Packet(PacketType.HANDSHAKE_RESP, resp.toString().toByteArray(), id).pack()); out.flush() }
        return session
    }

    private fun authFields(s: RelaySession): JSONObject = JSONObject()
        .put("ok", true)
        .put("assigned_ip", s.address)
        .put("netmask", "255.255.255.0")
        .put("gateway", GATEWAY)
        .put("dns", JSONArray(settings.dns))
        .put("ipv6", "")
        .put("ipv6_netmask", "")
        .put("mtu", settings.mtu)
        .put("routes", JSONArray(settings.routes))
        .put("tunnel_health", JSONObject()
            .put("state", "healthy")
            .put("reason_code", "ok")
            .put("nat_enabled", true)
            .put("manual_configuration_required", false))

    // ---- UDP ----

    private fun udpLoop() {
        val buffer = ByteArray(65535)
        while (running) {
            val datagram = DatagramPacket(buffer, buffer.size)
            try {
                udpSocket!!.receive(datagram)
            } catch (e: Exception) {
                break
            }
            val data = datagram.data.copyOfRange(datagram.offset, datagram.offset + datagram.length)
            val info = Packet.parseHeader(data) ?: continue
            if (info.length != data.size - Packet.HEADER_SIZE) continue
            val s = sessions[info.sessionId] ?: continue
            val plain = s.crypto.decryptWithSeq(data.copyOfRange(Packet.HEADER_SIZE, data.size), info.sequenceNumber) ?: continue
            if (!s.replay.checkAndUpdate(info.sequenceNumber)) continue
            s.udpEndpoint = datagram.socketAddress as InetSocketAddress
            try {
                handle(s, info.type, plain, s.udpEndpoint)
            } catch (e: Exception) {
                println("[relay] session ${s.id}: UDP ${info.type} failed: ${e.message}")
            }
        }
    }

    // ---- packets of a session (TCP, or UDP when udpFrom is set) ----

    private fun handle(s: RelaySession, type: PacketType, plain: ByteArray, udpFrom: InetSocketAddress?) {
        if (type != PacketType.AUTH_LOGIN && type != PacketType.KEEPALIVE && s.username == null) return
        when (type) {
            PacketType.AUTH_LOGIN -> login(s, JSONObject(String(plain, Charsets.UTF_8)))
            PacketType.KEEPALIVE -> when {
                udpFrom == null -> s.send(PacketType.KEEPALIVE, ByteArray(0))
                answerUdpProbes -> s.sendUdp(PacketType.KEEPALIVE, ByteArray(0), udpFrom)
            }
            PacketType.DATA -> {
                if (plain.size < 4) return
                val streamId = ByteBuffer.wrap(plain, 0, 4).int
                if (streamId == 0) {
                    routeIpPacket(s, plain.copyOfRange(4, plain.size))
                } else {
                    val target = s.streams[streamId] ?: return
                    try {
                        target.getOutputStream().apply { write(plain, 4, plain.size - 4); flush() }
                    } catch (e: Exception) {
                        closeStream(s, streamId, true)
                    }
                }
            }
            PacketType.STREAM_OPEN -> openStream(s, JSONObject(String(plain, Charsets.UTF_8)))
            PacketType.STREAM_CLOSE -> closeStream(s, JSONObject(String(plain, Charsets.UTF_8)).optInt("stream_id"), false)
            PacketType.CLIENT_PORTAL_STATE_CHECK -> s.send(PacketType.CLIENT_PORTAL_STATE, portalState(s, jsonOrEmpty(plain)))
            PacketType.CLIENT_LOCATION_CHECK -> s.send(PacketType.CLIENT_LOCATION_LIST, locationList())
            PacketType.CLIENT_UPDATE_CHECK -> {
                val clientVersion = jsonOrEmpty(plain).optInt("version_code", 0)
                if (settings.latestVersionCode > clientVersion) s.send(PacketType.CLIENT_NOTICE, updateNotice())
            }
            PacketType.REGISTER_HOST -> {
                val name = jsonOrEmpty(plain).optString("name")
                hosts[name] = s
                println("[relay] session ${s.id} registered host '$name'")
                s.send(PacketType.REGISTER_HOST_RESP, JSONObject().put("ok", true).put("name", name))
            }
            PacketType.CONNECT_TO_HOST -> {
                val name = jsonOrEmpty(plain).optString("name")
                val host = hosts[name]
                if (host == null || host === s) {
                    s.send(PacketType.CONNECT_TO_HOST_RESP, JSONObject().put("ok", false).put("name", name).put("error", "unknown host"))
                } else {
                    s.send(PacketType.CONNECT_TO_HOST_RESP, JSONObject().put("ok", true).put("name", name).put("peer_ip", host.address))
                    pool.execute { brokerP2P(host, s) }
                }
            }
            else -> {}
        }
    }

    private fun login(s: RelaySession, request: JSONObject) {
        val username = request.optString("username")
        val password = request.optString("password")
        val ok = settings.accounts[username]?.let { it == password }
            ?: shares.values.any { it.username == username && it.password == password && it.expiresAtMs > System.currentTimeMillis() }
        if (!ok) {
            println("[relay] session ${s.id}: login refused for '$username'")
            s.send(PacketType.AUTH_RESP, JSONObject().put("ok", false).put("error", "Invalid username or password"))
            return
        }
        s.username = username
        if (s.address == null) s.address = "10.77.0.${nextHostPart.getAndIncrement()}"
        println("[relay] session ${s.id}: '$username' logged in, address ${s.address}")
        s.send(PacketType.AUTH_RESP, authFields(s))
    }

    private fun jsonOrEmpty(plain: ByteArray): JSONObject =
        runCatching { JSONObject(String(plain, Charsets.UTF_8)) }.getOrDefault(JSONObject())

    // ---- streams to real TCP targets (loopback only) ----

    private fun openStream(s: RelaySession, request: JSONObject) {
        val streamId = request.optInt("stream_id")
        val host = request.optString("host")
        val target = try {
            // The stand-in reaches loopback targets only: no name lookups, no other addresses.
            val literal = host == "localhost" || host.matches(Regex("[0-9.]+")) || host.contains(':')
            val address = if (literal) InetAddress.getByName(host.removePrefix("[").removeSuffix("]")) else null
            require(address != null && address.isLoopbackAddress) { "not a loopback target" }
            Socket().apply { connect(InetSocketAddress(address, request.optInt("port")), 3000); tcpNoDelay = true }
        } catch (e: Exception) {
            println("[relay] session ${s.id}: stream $streamId to $host:${request.optInt("port")} failed: ${e.message}")
            null
        }
        if (target != null) s.streams[streamId] = target
        s.send(PacketType.STREAM_OPEN_RESP, JSONObject().put("stream_id", streamId).put("ok", target != null))
        if (target == null) return
        pool.execute {
            val buffer = ByteArray(16384)
            try {
                val input = target.getInputStream()
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    s.send(PacketType.DATA, ByteBuffer.allocate(4 + n).putInt(streamId).put(buffer, 0, n).array())
                }
            } catch (e: Exception) {
                // closed by either side
            }
            closeStream(s, streamId, true)
        }
    }

    private fun closeStream(s: RelaySession, streamId: Int, tellClient: Boolean) {
        val socket = s.streams.remove(streamId) ?: return
        runCatching { socket.close() }
        if (tellClient) s.send(PacketType.STREAM_CLOSE, JSONObject().put("stream_id", streamId))
    }

    // ---- stream 0: IPv4 packets of the tunnel interface ----

    private fun routeIpPacket(s: RelaySession, packet: ByteArray) {
        if (packet.size < 20 || (packet[0].toInt() shr 4) != 4) return
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        val totalLength = minOf(packet.size, ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff))
        val destination = InetAddress.getByAddress(packet.copyOfRange(16, 20)).hostAddress
        if (destination == GATEWAY) {
            if (packet[9].toInt() == 1 && totalLength >= headerLength + 8 && packet[headerLength].toInt() == 8) {
                s.send(PacketType.DATA, streamZero(echoReply(packet.copyOf(totalLength), headerLength)))
            }
            return
        }
        val peer = sessions.values.firstOrNull { it !== s && it.address == destination && it.username != null } ?: return
        forwarded.incrementAndGet()
        peer.send(PacketType.DATA, streamZero(packet))
    }

    private fun echoReply(packet: ByteArray, headerLength: Int): ByteArray {
        for (i in 0 until 4) {
            val source = packet[12 + i]
            packet[12 + i] = packet[16 + i]
            packet[16 + i] = source
        }
        packet[8] = 64
        packet[headerLength] = 0
        writeChecksum(packet, headerLength, packet.size, headerLength + 2)
        writeChecksum(packet, 0, headerLength, 10)
        return packet
    }

    private fun writeChecksum(packet: ByteArray, from: Int, to: Int, at: Int) {
        packet[at] = 0
        packet[at + 1] = 0
        var sum = 0L
        var i = from
        while (i < to) {
            val high = packet[i].toInt() and 0xff
            val low = if (i + 1 < to) packet[i + 1].toInt() and 0xff else 0
            sum += (high shl 8) or low
            i += 2
        }
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        val checksum = sum.inv().toInt() and 0xffff
        packet[at] = (checksum shr 8).toByte()
        packet[at + 1] = checksum.toByte()
    }

    private fun streamZero(packet: ByteArray): ByteArray = ByteArray(4 + packet.size).also { packet.copyInto(it, 4) }

    // ---- P2P brokering ----

    private fun brokerP2P(host: RelaySession, guest: RelaySession) {
        val deadline = System.currentTimeMillis() + 5000
        while ((host.udpEndpoint == null || guest.udpEndpoint == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        val hostEndpoint = host.udpEndpoint
        val guestEndpoint = guest.udpEndpoint
        if (hostEndpoint == null || guestEndpoint == null) {
            println("[relay] P2P between ${host.id} and ${guest.id}: a UDP endpoint is unknown, not brokered")
            return
        }
        val key = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        host.send(PacketType.P2P_CONNECT_REQ, p2pRequest(guestEndpoint, key, guest.address))
        guest.send(PacketType.P2P_CONNECT_REQ, p2pRequest(hostEndpoint, key, host.address))
        println("[relay] P2P brokered: ${host.address} at $hostEndpoint <-> ${guest.address} at $guestEndpoint")
    }

    private fun p2pRequest(endpoint: InetSocketAddress, key: String, peerIp: String?) = JSONObject()
        .put("ip", endpoint.address.hostAddress)
        .put("port", endpoint.port)
        .put("key", key)
        .put("peer_ip", peerIp)

    // ---- control payloads ----

    private fun portalState(s: RelaySession, request: JSONObject): JSONObject {
        val username = s.username!!
        val state = JSONObject(settings.portal)
            .put("username", username)
            .put("openvpn_profile_url", openVpnProfileUrl(username, settings.locations.firstOrNull()?.locationId ?: "primary"))
        when (request.optString("action")) {
            "create_session_share" -> {
                val shareId = ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                val label = request.optString("label").ifBlank { "Shared access" }
                val ttlHours = request.optInt("ttl_hours", 24).coerceAtLeast(1)
                val share = RelayShare(
                    shareId, username, label, "share-$shareId",
                    ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) },
                    System.currentTimeMillis() + ttlHours * 3_600_000L,
                )
                shares[shareId] = share
                println("[relay] '$username' created share $shareId ($label)")
                state.put("share_result", shareJson(share))
            }
            "revoke_session_share" -> {
                val shareId = request.optString("share_id")
                val share = shares[shareId]?.takeIf { it.owner == username }
                if (share != null) shares.remove(shareId)
                println("[relay] '$username' revoked share $shareId: ${share != null}")
                state.put("share_result", (share?.let { shareJson(it) } ?: JSONObject().put("share_id", shareId))
                    .put("revoked", share != null))
            }
        }
        val list = JSONArray()
        shares.values.filter { it.owner == username }.sortedBy { it.expiresAtMs }.forEach { list.put(shareJson(it)) }
        return state.put("session_shares", list)
    }

    private fun shareJson(share: RelayShare) = JSONObject()
        .put("share_id", share.shareId)
        .put("label", share.label)
        .put("bundle_url", shareBundleUrl(share.shareId))
        .put("expires_at_ms", share.expiresAtMs)

    internal fun shareBundle(shareId: String): JSONObject? {
        val share = shares[shareId]?.takeIf { it.expiresAtMs > System.currentTimeMillis() } ?: return null
        return JSONObject()
            .put("schema", "aethergate.session_share_bundle.v1")
            .put("host", settings.host)
            .put("port", port)
            .put("username", share.username)
            .put("password", share.password)
            .put("server_key", identityPublicKeyPem)
            .put("label", share.label)
    }

    private fun locationList(): JSONObject {
        val list = JSONArray()
        for (location in settings.locations) {
            list.put(JSONObject()
                .put("location_id", location.locationId)
                .put("display_name", location.displayName)
                .put("region", location.region)
                .put("cell_id", "${location.locationId}-cell")
                .put("residency_class", location.region)
                .put("jurisdiction_label", "Loopback")
                .put("operator_label", "AetherGate")
                .put("public_host", location.publicHost)
                .put("vpn_port", locationPort(location))
                .put("status", location.status)
                .put("load_percent", location.loadPercent)
                .put("selection_policy", "public")
                .put("transport_capabilities", JSONArray(listOf("tcp", "udp", "p2p"))))
        }
        return JSONObject()
            .put("selected_location_id", settings.locations.firstOrNull()?.locationId ?: "primary")
            .put("locations", list)
    }

    private fun updateNotice() = JSONObject()
        .put("id", "update-${settings.latestVersionCode}")
        .put("title", "AetherGate ${settings.latestVersionName} is available")
        .put("body", "A newer AetherGate build (${settings.latestVersionName}) is ready to install.")
        .put("severity", "info")
        .put("download_url", "${httpsBase()}/downloads/aethergate-${settings.latestVersionCode}.apk")
        .put("version_code", settings.latestVersionCode)
        .put("version_name", settings.latestVersionName)

    companion object {
        const val GATEWAY = "10.77.0.1"

        internal fun pem(der: ByteArray): String =
            "-----BEGIN PUBLIC KEY-----\n" +
                Base64.getEncoder().encodeToString(der).chunked(64).joinToString("\n") +
                "\n-----END PUBLIC KEY-----\n"

        private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    }
}

/**
 * Runs the relay stand-in alone until the JVM is stopped. System properties:
 * relay.host (127.0.0.1), relay.port (51821), relay.httpsPort (443), relay.accounts ("demo:demo-pass",
 * comma-separated user:password pairs), relay.latestVersionCode (5).
 */
fun main(args: Array<String>) {
    val defaults = RelaySettings()
    val accounts = System.getProperty("relay.accounts")
        ?.split(",")?.filter { it.contains(":") }
        ?.associate { it.substringBefore(":").trim() to it.substringAfter(":") }
        ?: defaults.accounts
    val relay = AetherRelayStub(
        RelaySettings(
            host = System.getProperty("relay.host", defaults.host),
            port = System.getProperty("relay.port", "51821").toInt(),
            httpsPort = System.getProperty("relay.httpsPort", defaults.httpsPort.toString()).toInt(),
            accounts = accounts,
            latestVersionCode = System.getProperty("relay.latestVersionCode", defaults.latestVersionCode.toString()).toInt(),
        )
    )
    relay.start()
    println("[relay] accounts: ${accounts.keys.joinToString()}")
    println("[relay] identity key (${relay.httpsBase()}/control/api/mobile/identity-key):\n${relay.identityPublicKeyPem}")
    Runtime.getRuntime().addShutdownHook(Thread { relay.stop() })
    Thread.currentThread().join()
}
