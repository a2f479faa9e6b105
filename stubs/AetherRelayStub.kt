// Stand-in for the AetherGate relay server: a loopback relay speaking the README's wire protocol over
// TCP and UDP on one port, with its HTTPS endpoints in RelayHttps.kt. Start it alone with
//   mvn -q test-compile exec:java -Drelay.port=51821 -Drelay.httpsPort=8443
package com.jalnevia.aethergate.stubs

import com.jalnevia.aethergate.CryptoSession
import com.jalnevia.aethergate.HeaderInfo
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
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** One location of CLIENT_LOCATION_LIST; vpnPort 0 = the relay's own tunnel port. */
data class RelayLocation(
    val locationId: String,
    val displayName: String,
    val status: String = "available",
    val loadPercent: Int = 0,
    val vpnPort: Int = 0,
)

data class RelaySettings(
    val host: String = "127.0.0.1",
    val port: Int = 0,
    val httpsPort: Int = 443,
    val accounts: Map<String, String> = mapOf("demo" to "demo-pass"),
    val dns: List<String> = listOf(GATEWAY),
    /** CLIENT_PORTAL_STATE keys that are the same for every account. */
    val portal: Map<String, Any> = mapOf(
        "tier" to "pro", "tier_label" to "Aether Pro", "session_manager_available" to true,
        "selected_cell_id" to "global", "selected_residency_class" to "global",
        "downloads" to mapOf("openvpn" to true, "android" to true, "windows" to false, "linux" to true),
        "device_count" to 1, "device_limit" to 5, "network_count" to 1, "network_limit" to 3,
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
    private val identity = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val identityPublicKeyPem: String = pem("PUBLIC KEY", identity.public.encoded)

    private var tcpServer: ServerSocket? = null
    private var udpSocket: DatagramSocket? = null
    private val https = RelayHttps(this)
    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<Int, RelaySession>()
    private val connections = CopyOnWriteArrayList<Socket>()
    private val hosts = ConcurrentHashMap<String, RelaySession>()
    internal val shares = ConcurrentHashMap<String, RelayShare>()
    private val nextHostPart = AtomicInteger(2)
    private val resumed = AtomicInteger()
    private val forwarded = AtomicInteger()
    internal val diagnostics = CopyOnWriteArrayList<String>()

    val port: Int get() = tcpServer!!.localPort
    val httpsPort: Int get() = https.port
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
    ) {
        val isLive: Boolean get() = expiresAtMs > System.currentTimeMillis()
    }

    private inner class RelaySession(val id: Int, val crypto: CryptoSession) {
        val replay = ReplayProtection()
        var sendSeq = 0L
        val streams = ConcurrentHashMap<Int, Socket>()
        @Volatile var out: OutputStream? = null
        @Volatile var username: String? = null
        @Volatile var address: String? = null
        @Volatile var udpEndpoint: InetSocketAddress? = null

        /** Seals [plain] with the next sequence; sends it over UDP to [udpTo], else on TCP. */
        fun send(type: PacketType, plain: ByteArray, udpTo: InetSocketAddress? = null) = synchronized(this) {
            val seq = ++sendSeq
            val frame = Packet(type, crypto.encryptWithSeq(plain, seq), id, seq).pack()
            runCatching {
                if (udpTo != null) udpSocket!!.send(DatagramPacket(frame, frame.size, udpTo)) else out?.write(frame)
            }
        }

        fun send(type: PacketType, json: JSONObject) = send(type, json.toString().toByteArray())
    }

    fun start() {
        val bindAddress = InetAddress.getByName(settings.host)
        // UDP takes the TCP port; with port 0 that port may be busy on UDP, so another is tried.
        while (udpSocket == null) {
            val tcp = ServerSocket(settings.port, 50, bindAddress).also { tcpServer = it }
            udpSocket = runCatching { DatagramSocket(tcp.localPort, bindAddress) }.onFailure {
                tcp.close()
                if (settings.port != 0) throw it
            }.getOrNull()
        }
        https.start(settings.host, settings.httpsPort)
        thread(::acceptLoop)
        thread(::udpLoop)
        println("[relay] tunnel tcp+udp ${settings.host}:$port, https ${httpsBase()}")
    }

    fun stop() {
        tcpServer?.close()
        udpSocket?.close()
        https.stop()
        dropConnections()
        sessions.values.forEach { s -> s.streams.values.forEach { it.close() } }
    }

    /** Closes every client TCP socket; the sessions stay and can be resumed. */
    fun dropConnections() = connections.forEach { it.close() }

    fun trustForThisJvm() = https.trustForThisJvm()

    internal fun httpsBase(): String =
        if (httpsPort == 443) "https://${settings.host}" else "https://${settings.host}:$httpsPort"

    internal fun openVpnProfileUrl(username: String, locationId: String): String =
        "${httpsBase()}/control/api/mobile/openvpn-profile?username=${enc(username)}&location=${enc(locationId)}"

    internal val selectedLocationId get() = settings.locations.first().locationId

    internal fun locationPort(location: RelayLocation) = if (location.vpnPort == 0) port else location.vpnPort

    internal fun thread(body: () -> Unit) = Thread(body, "AetherRelayStub").apply { isDaemon = true }.start()

    private fun randomHex(size: Int) = ByteArray(size).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun acceptLoop() {
        while (true) {
            val socket = runCatching { tcpServer!!.accept() }.getOrNull() ?: break
            socket.tcpNoDelay = true
            connections += socket
            thread { serveConnection(socket) }
        }
    }

    private fun serveConnection(socket: Socket) {
        var session: RelaySession? = null
        val out = socket.getOutputStream()
        try {
            val input = DataInputStream(socket.getInputStream())
            val header = ByteArray(Packet.HEADER_SIZE)
            while (true) {
                input.readFully(header)
                val info = Packet.parseHeader(header) ?: break
                val payload = ByteArray(info.length).also { input.readFully(it) }
                when (info.type) {
                    PacketType.HANDSHAKE_INIT -> session = handshake(payload, out)
                    PacketType.SESSION_RESUME -> {
                        val existing = sessions[info.sessionId]?.takeIf {
                            it.username != null && it.crypto.decryptWithSeq(payload, info.sequenceNumber) != null &&
                                it.replay.checkAndUpdate(info.sequenceNumber)
                        }
                        if (existing == null) {
                            val refusal = JSONObject().put("ok", false).put("error", "unknown session")
                            sendPlain(out, PacketType.SESSION_RESUME_RESP, refusal, info.sessionId)
                        } else {
                            session = existing
                            existing.out = out
                            resumed.incrementAndGet()
                            existing.send(PacketType.SESSION_RESUME_RESP, authFields(existing))
                        }
                    }
                    else -> session?.let { receive(it, info, payload, null) }
                }
            }
        } catch (e: Exception) {
            // the connection ended; its session stays for SESSION_RESUME
        } finally {
            connections -= socket
            socket.close()
        }
    }

    private fun sendPlain(out: OutputStream, type: PacketType, json: JSONObject, sessionId: Int) =
        out.write(Packet(type, json.toString().toByteArray(), sessionId).pack())

    private fun handshake(clientPem: ByteArray, out: OutputStream): RelaySession {
        val crypto = CryptoSession().apply { deriveSessionKey(clientPem) }
        val serverPem = crypto.publicBytes
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(identity.private)
            update(serverPem)
            update(clientPem)
            sign()
        }
        val id = 1 + random.nextInt(Int.MAX_VALUE - 1)
        val session = RelaySession(id, crypto)
        sessions[id] = session
        session.out = out
        val resp = JSONObject()
            .put("public_key", String(serverPem, Charsets.US_ASCII))
            .put("signature", Base64.getEncoder().encodeToString(signature))
        sendPlain(out, PacketType.HANDSHAKE_RESP, resp, id)
        return session
    }

    private fun authFields(s: RelaySession) = JSONObject(mapOf(
        "ok" to true, "assigned_ip" to s.address, "netmask" to "255.255.255.0", "gateway" to GATEWAY,
        "dns" to settings.dns, "ipv6" to "", "ipv6_netmask" to "", "mtu" to 1400, "routes" to listOf("0.0.0.0/0"),
        "tunnel_health" to mapOf(
            "state" to "healthy", "reason_code" to "ok", "nat_enabled" to true, "manual_configuration_required" to false,
        ),
    ))

    private fun udpLoop() {
        val buffer = ByteArray(65535)
        while (true) {
            val datagram = DatagramPacket(buffer, buffer.size)
            runCatching { udpSocket!!.receive(datagram) }.onFailure { return }
            val data = buffer.copyOf(datagram.length)
            val info = Packet.parseHeader(data) ?: continue
            val s = sessions[info.sessionId] ?: continue
            receive(s, info, data.copyOfRange(Packet.HEADER_SIZE, data.size), datagram.socketAddress as InetSocketAddress)
        }
    }

    private fun receive(s: RelaySession, info: HeaderInfo, payload: ByteArray, udpFrom: InetSocketAddress?) {
        val plain = s.crypto.decryptWithSeq(payload, info.sequenceNumber) ?: return
        if (!s.replay.checkAndUpdate(info.sequenceNumber)) return
        if (udpFrom != null) s.udpEndpoint = udpFrom
        runCatching { handle(s, info.type, plain, udpFrom) }
    }

    private fun handle(s: RelaySession, type: PacketType, plain: ByteArray, udpFrom: InetSocketAddress?) {
        if (type != PacketType.AUTH_LOGIN && type != PacketType.KEEPALIVE && s.username == null) return
        val request by lazy { JSONObject(String(plain)) }
        when (type) {
            PacketType.AUTH_LOGIN -> login(s, request)
            PacketType.KEEPALIVE -> if (udpFrom == null || answerUdpProbes) s.send(PacketType.KEEPALIVE, ByteArray(0), udpFrom)
            PacketType.DATA -> {
                val streamId = ByteBuffer.wrap(plain, 0, 4).int
                if (streamId == 0) {
                    routeIpPacket(s, plain.copyOfRange(4, plain.size))
                } else {
                    val target = s.streams[streamId] ?: return
                    runCatching { target.getOutputStream().write(plain, 4, plain.size - 4) }
                        .onFailure { closeStream(s, streamId, true) }
                }
            }
            PacketType.STREAM_OPEN -> openStream(s, request)
            PacketType.STREAM_CLOSE -> closeStream(s, request.optInt("stream_id"), false)
            PacketType.CLIENT_PORTAL_STATE_CHECK -> s.send(PacketType.CLIENT_PORTAL_STATE, portalState(s, request))
            PacketType.CLIENT_LOCATION_CHECK -> s.send(PacketType.CLIENT_LOCATION_LIST, locationList())
            PacketType.CLIENT_UPDATE_CHECK -> if (settings.latestVersionCode > request.optInt("version_code", 0)) {
                s.send(PacketType.CLIENT_NOTICE, updateNotice())
            }
            PacketType.REGISTER_HOST -> {
                val name = request.optString("name")
                hosts[name] = s
                s.send(PacketType.REGISTER_HOST_RESP, JSONObject().put("ok", true).put("name", name))
            }
            PacketType.CONNECT_TO_HOST -> {
                val name = request.optString("name")
                val host = hosts[name]?.takeIf { it !== s }
                val resp = JSONObject().put("ok", host != null).put("name", name)
                if (host == null) resp.put("error", "unknown host") else resp.put("peer_ip", host.address)
                s.send(PacketType.CONNECT_TO_HOST_RESP, resp)
                if (host != null) thread { brokerP2P(host, s) }
            }
            else -> {}
        }
    }

    private fun login(s: RelaySession, request: JSONObject) {
        val username = request.optString("username")
        val password = request.optString("password")
        val ok = settings.accounts[username] == password ||
            shares.values.any { it.username == username && it.password == password && it.isLive }
        if (!ok) {
            s.send(PacketType.AUTH_RESP, JSONObject().put("ok", false).put("error", "Invalid username or password"))
            return
        }
        s.username = username
        if (s.address == null) s.address = "10.77.0.${nextHostPart.getAndIncrement()}"
        s.send(PacketType.AUTH_RESP, authFields(s))
    }

    private fun openStream(s: RelaySession, request: JSONObject) {
        val streamId = request.optInt("stream_id")
        val host = request.optString("host")
        val target = runCatching {
            // Loopback literals only: no name lookups, no other addresses.
            require(host == "localhost" || host.matches(Regex("[0-9.]+")) || ':' in host)
            val address = InetAddress.getByName(host)
            require(address.isLoopbackAddress)
            Socket(address, request.optInt("port")).apply { tcpNoDelay = true }
        }.getOrNull()
        if (target != null) s.streams[streamId] = target
        s.send(PacketType.STREAM_OPEN_RESP, JSONObject().put("stream_id", streamId).put("ok", target != null))
        if (target == null) return
        thread {
            runCatching {
                val input = target.getInputStream()
                val buffer = ByteArray(16384)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    s.send(PacketType.DATA, ByteBuffer.allocate(4 + n).putInt(streamId).put(buffer, 0, n).array())
                }
            }
            closeStream(s, streamId, true)
        }
    }

    private fun closeStream(s: RelaySession, streamId: Int, tellClient: Boolean) {
        s.streams.remove(streamId)?.close() ?: return
        if (tellClient) s.send(PacketType.STREAM_CLOSE, JSONObject().put("stream_id", streamId))
    }

    /** Stream 0: an IPv4 packet, answered by the gateway or forwarded to another session. */
    private fun routeIpPacket(s: RelaySession, packet: ByteArray) {
        if (packet.size < 20 || (packet[0].toInt() shr 4) != 4) return
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        val destination = InetAddress.getByAddress(packet.copyOfRange(16, 20)).hostAddress
        if (destination == GATEWAY) {
            if (packet[9].toInt() == 1 && packet.size >= headerLength + 8 && packet[headerLength].toInt() == 8) {
                s.send(PacketType.DATA, ByteArray(4) + echoReply(packet, headerLength))
            }
            return
        }
        val peer = sessions.values.firstOrNull { it !== s && it.address == destination && it.username != null } ?: return
        forwarded.incrementAndGet()
        peer.send(PacketType.DATA, ByteArray(4) + packet)
    }

    private fun echoReply(packet: ByteArray, headerLength: Int): ByteArray {
        val source = packet.copyOfRange(12, 16)
        packet.copyInto(packet, 12, 16, 20)
        source.copyInto(packet, 16)
        packet[8] = 64
        packet[headerLength] = 0
        writeChecksum(packet, headerLength, packet.size, headerLength + 2)
        writeChecksum(packet, 0, headerLength, 10)
        return packet
    }

    private fun writeChecksum(packet: ByteArray, from: Int, to: Int, at: Int) {
        packet[at] = 0
        packet[at + 1] = 0
        var sum = 0
        for (i in from until to step 2) {
            val low = if (i + 1 < to) packet[i + 1].toInt() and 0xff else 0
            sum += ((packet[i].toInt() and 0xff) shl 8) or low
        }
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        val checksum = sum.inv()
        packet[at] = (checksum shr 8).toByte()
        packet[at + 1] = checksum.toByte()
    }

    private fun brokerP2P(host: RelaySession, guest: RelaySession) {
        val deadline = System.currentTimeMillis() + 5000
        while ((host.udpEndpoint == null || guest.udpEndpoint == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        val hostEndpoint = host.udpEndpoint ?: return
        val guestEndpoint = guest.udpEndpoint ?: return
        val key = randomHex(32)
        host.send(PacketType.P2P_CONNECT_REQ, p2pRequest(guestEndpoint, key, guest.address))
        guest.send(PacketType.P2P_CONNECT_REQ, p2pRequest(hostEndpoint, key, host.address))
    }

    private fun p2pRequest(endpoint: InetSocketAddress, key: String, peerIp: String?) = JSONObject()
        .put("ip", endpoint.address.hostAddress).put("port", endpoint.port).put("key", key).put("peer_ip", peerIp)

    private fun portalState(s: RelaySession, request: JSONObject): JSONObject {
        val username = s.username!!
        val state = JSONObject(settings.portal)
            .put("username", username)
            .put("openvpn_profile_url", openVpnProfileUrl(username, selectedLocationId))
        when (request.optString("action")) {
            "create_session_share" -> {
                val shareId = randomHex(8)
                val label = request.optString("label").ifBlank { "Shared access" }
                val ttlHours = request.optInt("ttl_hours", 24)
                val share = RelayShare(
                    shareId, username, label, "share-$shareId", randomHex(12),
                    System.currentTimeMillis() + ttlHours * 3_600_000L,
                )
                shares[shareId] = share
                state.put("share_result", shareJson(share))
            }
            "revoke_session_share" -> {
                val shareId = request.optString("share_id")
                val share = shares[shareId]?.takeIf { it.owner == username }?.also { shares.remove(shareId) }
                state.put("share_result", (share?.let { shareJson(it) } ?: JSONObject().put("share_id", shareId))
                    .put("revoked", share != null))
            }
        }
        val list = shares.values.filter { it.owner == username }.sortedBy { it.expiresAtMs }.map { shareJson(it) }
        return state.put("session_shares", JSONArray(list))
    }

    private fun shareJson(share: RelayShare) = JSONObject(mapOf(
        "share_id" to share.shareId, "label" to share.label, "expires_at_ms" to share.expiresAtMs,
        "bundle_url" to "${httpsBase()}/control/api/mobile/session-share/${share.shareId}",
    ))

    internal fun shareBundle(shareId: String) = shares[shareId]?.takeIf { it.isLive }?.let { share ->
        JSONObject(mapOf(
            "schema" to "aethergate.session_share_bundle.v1", "host" to settings.host, "port" to port,
            "username" to share.username, "password" to share.password, "server_key" to identityPublicKeyPem,
            "label" to share.label,
        ))
    }

    private fun locationList() = JSONObject(mapOf(
        "selected_location_id" to selectedLocationId,
        "locations" to settings.locations.map {
            mapOf(
                "location_id" to it.locationId, "display_name" to it.displayName, "region" to "local",
                "cell_id" to "${it.locationId}-cell", "residency_class" to "local", "jurisdiction_label" to "Loopback",
                "operator_label" to "AetherGate", "public_host" to settings.host, "vpn_port" to locationPort(it),
                "status" to it.status, "load_percent" to it.loadPercent, "selection_policy" to "public",
                "transport_capabilities" to listOf("tcp", "udp", "p2p"),
            )
        },
    ))

    private fun updateNotice() = JSONObject(mapOf(
        "id" to "update-${settings.latestVersionCode}",
        "title" to "AetherGate ${settings.latestVersionName} is available",
        "body" to "A newer AetherGate build (${settings.latestVersionName}) is ready to install.",
        "severity" to "info",
        "download_url" to "${httpsBase()}/downloads/aethergate-${settings.latestVersionCode}.apk",
        "version_code" to settings.latestVersionCode,
        "version_name" to settings.latestVersionName,
    ))
}

private const val GATEWAY = "10.77.0.1"

private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

internal fun pem(label: String, der: ByteArray) =
    "-----BEGIN $label-----\n${Base64.getMimeEncoder(64, byteArrayOf(10)).encodeToString(der)}\n-----END $label-----\n"

/** Runs the relay alone until the JVM stops; the README lists its relay.* system properties. */
fun main() {
    val accounts = System.getProperty("relay.accounts")
        ?.split(",")?.associate { it.substringBefore(":") to it.substringAfter(":") }
        ?: RelaySettings().accounts
    val relay = AetherRelayStub(
        RelaySettings(
            host = System.getProperty("relay.host", "127.0.0.1"),
            port = Integer.getInteger("relay.port", 51821),
            httpsPort = Integer.getInteger("relay.httpsPort", 443),
            accounts = accounts,
            latestVersionCode = Integer.getInteger("relay.latestVersionCode", 5),
        )
    )
    relay.start()
    println("[relay] accounts: ${accounts.keys.joinToString()}")
    println("[relay] identity key:\n${relay.identityPublicKeyPem}")
    Runtime.getRuntime().addShutdownHook(Thread { relay.stop() })
    Thread.currentThread().join()
}
