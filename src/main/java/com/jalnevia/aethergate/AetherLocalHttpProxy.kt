/*
 * Runs a local HTTP proxy that accepts TCP clients and carries each connection over its own
 * numbered stream on a shared AetherClientHandle. start binds the listening socket and launches an
 * accept loop on an IO coroutine scope, and each accepted socket is handled in its own coroutine.
 * handleClient parses the first request header and registers a callback that writes upstream bytes
 * to the socket. It then opens the stream, answers CONNECT with a 200 or forwards a rewritten
 * plain HTTP request, flushes any upstream bytes that arrived early, and relays client bytes until
 * EOF. stop closes every socket and cancels the scope, so coroutines launched by a later start do
 * not run.
 */
package com.jalnevia.aethergate

import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AetherLocalHttpProxy(
    private val client: AetherClientHandle,
    private val listenHost: String = "127.0.0.1",
    private val listenPort: Int = DEFAULT_PORT
) {
    companion object {
        const val DEFAULT_PORT = 8128
        /**
         * readHeaderBytes answers 431 once this many bytes arrive without the blank line that ends
         * the header.
         */
        private const val MAX_HEADER_BYTES = 64 * 1024
        private const val RELAY_BUFFER_SIZE = 65536
    }

    /**
     * All coroutines of this proxy are children of this scope, so the single cancel in stop ends
     * them all.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Each connection takes the next ID atomically, so concurrent handlers get distinct IDs
     * starting at 10000.
     */
    private val nextStreamId = AtomicInteger(10_000)
    /**
     * Concurrent because the accept loop adds, each handler removes and stop iterates, all from
     * different threads.
     */
    private val activeSockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Non-null means start already ran; start then returns without binding again.
     */
    private var serverSocket: ServerSocket? = null

    fun start() {
        if (serverSocket != null) return
        // Binding happens on the caller's thread, so a bind failure such as a port in use is
        // thrown from start.
        val boundServer = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(listenHost), listenPort))
        }
        serverSocket = boundServer
        scope.launch {
            Log.i("AetherProxy", "Local HTTP proxy listening on ${listenHost}:${listenPort}")
            acceptLoop(boundServer)
        }
    }

    /**
     * Closing the server socket makes the blocked accept throw, which ends acceptLoop; closing
     * client sockets unblocks their reads in relayClientTraffic.
     */
    fun stop() {
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        activeSockets.forEach { socket ->
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
        activeSockets.clear()
        scope.cancel()
    }

    private suspend fun acceptLoop(boundServer: ServerSocket) {
        while (scope.isActive && !boundServer.isClosed) {
            try {
                val socket = boundServer.accept()
                activeSockets.add(socket)
                scope.launch {
                    handleClient(socket)
                }
            } catch (e: SocketException) {
                // After stop the socket is already closed, so the loop ends without a warning.
                if (!boundServer.isClosed) {
                    Log.w("AetherProxy", "Proxy accept loop ended unexpectedly", e)
                }
                return
            } catch (e: Exception) {
                Log.w("AetherProxy", "Proxy accept failed", e)
            }
        }
    }

    private suspend fun handleClient(socket: Socket) {
        val streamId = nextStreamId.getAndIncrement()
        val socketOut = socket.getOutputStream()
        // streamClosed makes the socket close only once; tunnelReady, initialServerData and
        // initialServerLock hold upstream bytes that arrive before the client has been answered.
        val streamClosed = AtomicBoolean(false)
        val tunnelReady = AtomicBoolean(false)
        val initialServerData = ByteArrayOutputStream()
        val initialServerLock = Any()
        val firstServerBytesLogged = AtomicBoolean(false)
        val firstClientBytesLogged = AtomicBoolean(false)

        try {
            socket.tcpNoDelay = true
            // This timeout covers only reading the request and opening the stream; it is cleared
            // to 0 before relaying, so idle tunnels stay open.
            socket.soTimeout = 30_000
            val socketIn = BufferedInputStream(socket.getInputStream())

            // Null means the client closed before sending anything; the finally block still
            // unregisters and closes.
            val request = readProxyRequest(socketIn) ?: return
            // Registered before openStream so that no upstream bytes can be dropped; the callback
            // may run on another thread.
            client.registerStream(streamId) { data ->
                // An empty chunk means the upstream side closed the stream.
                if (data.isEmpty()) {
                    closeSocket(socket, streamClosed)
                    return@registerStream
                }
                // Hold upstream bytes until the tunnel response has been written to the client.
                if (!tunnelReady.get()) {
                    synchronized(initialServerLock) {
                        // Checked again under the lock because the handler sets tunnelReady under
                        // the same lock, so no chunk can be queued after the queue was flushed.
                        if (!tunnelReady.get()) {
                            initialServerData.write(data)
                            return@registerStream
                        }
                    }
                }
                if (firstServerBytesLogged.compareAndSet(false, true)) {
                    Log.d("AetherProxy", "Stream $streamId received ${data.size} upstream bytes")
                }
                // Locks socketOut so these writes cannot interleave with the queued flush in the
                // handler.
                synchronized(socketOut) {
                    socketOut.write(data)
                    socketOut.flush()
                }
            }

            val opened = client.openStream(request.targetHost, request.targetPort, streamId)
            if (!opened) {
                Log.w("AetherProxy", "Stream $streamId failed to open for ${request.targetHost}:${request.targetPort}")
                writeHttpError(socketOut, 502, "Bad Gateway")
                return
            }
            Log.d("AetherProxy", "Stream $streamId opened for ${request.targetHost}:${request.targetPort}")

            if (request.connectTunnel) {
                // Written before the queued upstream bytes are flushed, so the client sees the 200
                // before any tunnel data.
                writeAscii(socketOut, "HTTP/1.1 200 Connection Established\r\n\r\n")
            } else if (request.initialPayload != null) {
                // Only the rewritten header is sent here; request body bytes still sitting in
                // socketIn go out through relayClientTraffic.
                if (!client.sendStreamDataSync(streamId, request.initialPayload, 0, request.initialPayload.size)) {
                    writeHttpError(socketOut, 502, "Bad Gateway")
                    return
                }
            }

            // Flushing and setting tunnelReady under one lock hands delivery from the queue to the
            // callback without loss or reordering.
            synchronized(initialServerLock) {
                val queuedBytes = initialServerData.toByteArray()
                if (queuedBytes.isNotEmpty()) {
                    synchronized(socketOut) {
                        socketOut.write(queuedBytes)
                        socketOut.flush()
                    }
                    initialServerData.reset()
                }
                tunnelReady.set(true)
            }

            socket.soTimeout = 0
            // Blocks until the client reaches EOF or a send to the stream fails.
            relayClientTraffic(socketIn, streamId, firstClientBytesLogged)
        } catch (e: ProxyRequestException) {
            Log.w("AetherProxy", "Rejected local proxy request: ${e.message}")
            writeHttpError(socketOut, e.statusCode, e.statusText)
        } catch (e: Exception) {
            // A closed socket means upstream or stop closed it, so no error response is written.
            if (!socket.isClosed) {
                Log.w("AetherProxy", "Local proxy stream $streamId failed", e)
                writeHttpError(socketOut, 502, "Bad Gateway")
            }
        } finally {
            // Unregistering first stops the callback from writing while the stream close is sent
            // and the socket closed.
            client.unregisterStream(streamId)
            try {
                client.sendStreamClose(streamId)
            } catch (_: Exception) {
            }
            closeSocket(socket, streamClosed)
            activeSockets.remove(socket)
        }
    }

    private fun relayClientTraffic(
        socketIn: BufferedInputStream,
        streamId: Int,
        firstClientBytesLogged: AtomicBoolean
    ) {
        val buffer = ByteArray(RELAY_BUFFER_SIZE)
        while (true) {
            // read returns -1 at EOF, which ends the relay.
            val bytesRead = socketIn.read(buffer)
            if (bytesRead <= 0) {
                break
            }
            if (firstClientBytesLogged.compareAndSet(false, true)) {
                Log.d("AetherProxy", "Stream $streamId forwarding $bytesRead client bytes")
            }
            if (!client.sendStreamDataSync(streamId, buffer, 0, bytesRead)) {
                Log.w("AetherProxy", "Stream $streamId failed while forwarding client bytes")
                break
            }
        }
    }

    private fun readProxyRequest(input: BufferedInputStream): ParsedProxyRequest? {
        val headerBytes = readHeaderBytes(input) ?: return null
        // ISO-8859-1 maps each byte to one char, so re-encoding the rewritten header gives back
        // the same bytes.
        val headerText = String(headerBytes, StandardCharsets.ISO_8859_1)
        val lines = headerText.split("\r\n")
        if (lines.isEmpty()) {
            throw ProxyRequestException(400, "Bad Request")
        }

        val requestLineParts = lines.first().trim().split(" ", limit = 3)
        if (requestLineParts.size < 3) {
            throw ProxyRequestException(400, "Bad Request")
        }

        val method = requestLineParts[0].uppercase(Locale.US)
        val rawTarget = requestLineParts[1]
        val httpVersion = requestLineParts[2]
        val headers = linkedMapOf<String, String>()

        // Stops at the first empty line; a repeated header name keeps its last value, in
        // first-seen order.
        for (line in lines.drop(1)) {
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            // Lines without a colon, or starting with one, are skipped.
            if (separator <= 0) continue
            headers[line.substring(0, separator).trim()] = line.substring(separator + 1).trim()
        }

        if (method == "CONNECT") {
            val (host, port) = parseConnectTarget(rawTarget)
            return ParsedProxyRequest(
                targetHost = host,
                targetPort = port,
                connectTunnel = true,
                initialPayload = null
            )
        }

        val (host, port, originTarget) = parseHttpTarget(rawTarget, headers)
        val rewrittenRequest = buildHttpOriginRequest(method, httpVersion, originTarget, headers)
        return ParsedProxyRequest(
            targetHost = host,
            targetPort = port,
            connectTunnel = false,
            initialPayload = rewrittenRequest.toByteArray(StandardCharsets.ISO_8859_1)
        )
    }

    /**
     * Reads one byte at a time so nothing past the header is consumed; later bytes stay buffered
     * for relayClientTraffic.
     */
    private fun readHeaderBytes(input: BufferedInputStream): ByteArray? {
        val buffer = ByteArrayOutputStream()
        // Progress through the "\r\n\r\n" header terminator.
        var matched = 0

        while (buffer.size() < MAX_HEADER_BYTES) {
            val next = input.read()
            if (next < 0) {
                // EOF before any byte is a quiet close; EOF partway through the header is a 400.
                return if (buffer.size() == 0) null else throw ProxyRequestException(400, "Bad Request")
            }
            buffer.write(next)
            // A stray '\r' restarts the match at 1: for "\r\n\r\r\n" the fourth byte gives 1, then
            // "\n" gives 2, not a reset to 0.
            matched = when {
                matched == 0 && next == '\r'.code -> 1
                matched == 1 && next == '\n'.code -> 2
                matched == 2 && next == '\r'.code -> 3
                matched == 3 && next == '\n'.code -> 4
                next == '\r'.code -> 1
                else -> 0
            }
            if (matched == 4) {
                return buffer.toByteArray()
            }
        }

        throw ProxyRequestException(431, "Request Header Fields Too Large")
    }

    private fun parseConnectTarget(authority: String): Pair<String, Int> {
        val uri = if (authority.startsWith("http://", ignoreCase = true)) {
            URI(authority)
        } else {
            URI("http://$authority")
        }
        val host = uri.host?.takeIf { it.isNotBlank() } ?: throw ProxyRequestException(400, "Bad Request")
        val port = if (uri.port > 0) uri.port else 443
        return host to port
    }

    private fun parseHttpTarget(rawTarget: String, headers: Map<String, String>): Triple<String, Int, String> {
        if (rawTarget.startsWith("http://", ignoreCase = true) || rawTarget.startsWith("https://", ignoreCase = true)) {
            val uri = URI(rawTarget)
            val host = uri.host?.takeIf { it.isNotBlank() } ?: throw ProxyRequestException(400, "Bad Request")
            val port = when {
                uri.port > 0 -> uri.port
                uri.scheme.equals("https", ignoreCase = true) -> 443
                else -> 80
            }
            val originPath = buildString {
                append(uri.rawPath?.ifEmpty { "/" } ?: "/")
                uri.rawQuery?.let {
                    append('?')
                    append(it)
                }
            }
            return Triple(host, port, originPath)
        }

        // Origin-form targets take host and port from the first Host header, matched
        // case-insensitively; the port defaults to 80 and the target is forwarded unchanged.
        val hostHeader = headers.entries.firstOrNull { it.key.equals("Host", ignoreCase = true) }?.value
            ?: throw ProxyRequestException(400, "Bad Request")
        val authorityUri = URI("http://$hostHeader")
        val host = authorityUri.host?.takeIf { it.isNotBlank() } ?: throw ProxyRequestException(400, "Bad Request")
        val port = if (authorityUri.port > 0) authorityUri.port else 80
        return Triple(host, port, rawTarget)
    }

    /**
     * Drops Proxy-Connection and Connection headers and appends "Connection: close"; a Host header
     * is required even when the target was absolute-form, otherwise the request is answered with
     * 400.
     */
    private fun buildHttpOriginRequest(
        method: String,
        httpVersion: String,
        target: String,
        headers: Map<String, String>
    ): String {
        val outgoingHeaders = mutableListOf<String>()
        var hostHeaderPresent = false

        headers.forEach { (name, value) ->
            if (name.equals("Proxy-Connection", ignoreCase = true)) {
                return@forEach
            }
            if (name.equals("Connection", ignoreCase = true)) {
                return@forEach
            }
            if (name.equals("Host", ignoreCase = true)) {
                hostHeaderPresent = true
            }
            outgoingHeaders += "$name: $value"
        }

        if (!hostHeaderPresent) {
            throw ProxyRequestException(400, "Bad Request")
        }

        outgoingHeaders += "Connection: close"

        return buildString {
            append(method)
            append(' ')
            // An empty target is replaced by "/" so the request line keeps three parts.
            append(target.ifEmpty { "/" })
            append(' ')
            append(httpVersion)
            append("\r\n")
            outgoingHeaders.forEach {
                append(it)
                append("\r\n")
            }
            append("\r\n")
        }
    }

    private fun writeAscii(output: OutputStream, value: String) {
        output.write(value.toByteArray(StandardCharsets.ISO_8859_1))
        output.flush()
    }

    /**
     * Write failures are ignored because the client may already have closed the socket.
     */
    private fun writeHttpError(output: OutputStream, statusCode: Int, statusText: String) {
        try {
            val body = "HTTP/1.1 $statusCode $statusText\r\nConnection: close\r\nContent-Length: 0\r\n\r\n"
            writeAscii(output, body)
        } catch (_: Exception) {
        }
    }

    private fun closeSocket(socket: Socket, streamClosed: AtomicBoolean) {
        // Both the upstream close callback and handleClient's finally call this; compareAndSet
        // lets only the first caller close.
        if (streamClosed.compareAndSet(false, true)) {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * initialPayload is null for CONNECT and holds the rewritten request header for plain HTTP.
     */
    private data class ParsedProxyRequest(
        val targetHost: String,
        val targetPort: Int,
        val connectTunnel: Boolean,
        val initialPayload: ByteArray?
    )

    /**
     * Carries the HTTP status that handleClient writes back when parsing rejects a request.
     */
    private class ProxyRequestException(
        val statusCode: Int,
        val statusText: String
    ) : Exception("$statusCode $statusText")
}
