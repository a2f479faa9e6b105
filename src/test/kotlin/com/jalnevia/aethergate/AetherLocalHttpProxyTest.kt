package com.jalnevia.aethergate

import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AetherLocalHttpProxyTest {
    private val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AetherClientHandle::class.java)) { _, _, _ -> null }

    private val client = object : AetherClientHandle by unused as AetherClientHandle {
        override suspend fun openStream(targetHost: String, targetPort: Int, streamId: Int) = false
    }

    @Test
    fun refusesRequestsWithoutHostOversizedOrUnopenable() {
        val port = ServerSocket(0).use { it.localPort }
        val proxy = AetherLocalHttpProxy(client, listenPort = port).apply { start() }
        fun statusLine(request: ByteArray) = Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 5_000
            socket.getOutputStream().write(request)
            socket.getInputStream().bufferedReader().readLine()
        }
        try {
            assertEquals("HTTP/1.1 400 Bad Request", statusLine("GET / HTTP/1.1\r\nAccept: */*\r\n\r\n".toByteArray()))
            assertEquals("HTTP/1.1 431 Request Header Fields Too Large", statusLine(ByteArray(64 * 1024) { 'a'.code.toByte() }))
            val get = "GET http://127.0.0.1:9/ HTTP/1.1\r\nHost: 127.0.0.1:9\r\n\r\n"
            assertEquals("HTTP/1.1 502 Bad Gateway", statusLine(get.toByteArray()))
        } finally {
            proxy.stop()
        }
    }
}
