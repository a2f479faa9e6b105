package com.jalnevia.aethergate

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WireGuardClient(
    private val host: String,
    private val port: Int,
    private val privateKeyBase64: String,
    private val serverPublicKeyBase64: String,
    private val presharedKeyBase64: String? = null
) {
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var socket: DatagramSocket? = null
    private var serverAddress: InetAddress? = null
    private var isConnected = false
    
    // Noise Protocol Cryptography
    private val crypto = NoiseCrypto()
    private var staticKeyPair: KeyPair? = null

    companion object {
        // Packet Types
        const val PACKET_INITIATION: Byte = 1
        const val PACKET_RESPONSE: Byte = 2
        const val PACKET_COOKIE: Byte = 3
        const val PACKET_DATA: Byte = 4
    }

    fun connect() {
        Log.i("WGClient", "Connecting via UDP to $host:$port")
        scope.launch {
            try {
                serverAddress = InetAddress.getByName(host)
                socket = DatagramSocket()
                
                // Initiate Handshake
                initiateHandshake()
            } catch (e: Exception) {
                Log.e("WGClient", "Connection Error", e)
            }
        }
    }

    private fun initiateHandshake() {
        Log.i("WGClient", "Sending Handshake Initiation...")
        
        // Handshake Init Message: Type(1) Reserved(3) Sender(4) Ephemeral(32) Static(48) 
        // Timestamp(28) Mac1(16) Mac2(16)
        
        // Generate an ephemeral key pair for this handshake
        crypto.generateKeyPair()
        
        val buffer = ByteBuffer.allocate(148)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(PACKET_INITIATION)
        buffer.put(0.toByte()) // Reserved
        buffer.put(0.toByte())
        buffer.put(0.toByte())
        buffer.putInt((1000..9999).random()) // Sender Index
        
        // Only the header is filled in; the remaining fields are sent as zeros
        
        sendPacket(buffer.array())
    }

    private fun handleResponse(packet: ByteArray) {
        isConnected = true
        Log.i("WGClient", "Handshake Response Received")
    }

    fun sendData(data: ByteArray) {
        if (!isConnected) return
        
        // Raw UDP socket forwarding is not yet a real WireGuard client, so
        // fail closed instead of pretending APP traffic was encrypted/sent.
        Log.w("WGClient", "WireGuardClient.sendData() is not a production transport; dropping payload")
    }

    private fun sendPacket(data: ByteArray) {
        if (socket != null && serverAddress != null) {
            val packet = DatagramPacket(data, data.size, serverAddress, port)
            socket!!.send(packet)
        }
    }
    
    fun close() {
        socket?.close()
        isConnected = false
    }
}
