/*
 * Keeps a fresh P-256 key pair and an AES-GCM session key used to encrypt and decrypt traffic. The
 * caller sends publicBytes to the peer, then sets the key with deriveSessionKey (ECDH then
 * HKDF-SHA256 on the peer's key) or with setSessionKey. Every encrypt or decrypt method throws
 * IllegalStateException until one of those has run. encrypt/decrypt put a random 12-byte IV in
 * front of the ciphertext, while the WithSeq forms build the IV from a sequence number both sides
 * must track, so they prepend nothing. The WithSeq forms reuse one Cipher per thread.
 */
package com.jalnevia.aethergate

import android.util.Base64

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoSession {
    /**
     * Cipher objects are stateful, so each thread gets its own, and every use re-inits it with a
     * new IV first.
     */
    private val encryptCipherLocal = object : ThreadLocal<Cipher>() {
        override fun initialValue() = Cipher.getInstance("AES/GCM/NoPadding")
    }
    private val decryptCipherLocal = object : ThreadLocal<Cipher>() {
        override fun initialValue() = Cipher.getInstance("AES/GCM/NoPadding")
    }
    private val keyPair: KeyPair
    /**
     * Null until setSessionKey or deriveSessionKey runs; a later call replaces the key.
     */
    private var sessionKey: SecretKeySpec? = null

    init {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        keyPair = kpg.generateKeyPair()
    }

    /**
     * PEM text of the X.509-encoded key, base64 wrapped at 64 characters; for example 91 encoded
     * bytes give 124 characters, written as lines of 64 and 60.
     */
    val publicBytes: ByteArray
        get() {
        val encoded = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
        val sb = StringBuilder()
        sb.append("-----BEGIN PUBLIC KEY-----\n")
        var i = 0
        while (i < encoded.length) {
            val end = minOf(i + 64, encoded.length)
            sb.append(encoded.substring(i, end)).append("\n")
            i = end
        }
        sb.append("-----END PUBLIC KEY-----\n")
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    /**
     * The key's length chooses AES-128, 192 or 256; a bad length is only rejected when a cipher is
     * initialised with it.
     */
    fun setSessionKey(key: ByteArray) {
        sessionKey = SecretKeySpec(key, "AES")
    }

    val isSessionKeyDerived: Boolean get() = sessionKey != null

    /**
     * The peer key may be PEM text or raw DER, as loadPublicKey accepts both.
     */
    fun deriveSessionKey(peerPublicKeyBytes: ByteArray) {
        val peerPublicKey = loadPublicKey(peerPublicKeyBytes)
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(keyPair.private)
        keyAgreement.doPhase(peerPublicKey, true)
        val sharedSecret = keyAgreement.generateSecret()

        val context = "runic-envelope-protocol".toByteArray(Charsets.US_ASCII)
        // 32 bytes of output give an AES-256 key; the salt is empty and the label is passed as
        // HKDF info.
        val derivedKey = hkdfExtractAndExpand(sharedSecret, ByteArray(0), context, 32)
        sessionKey = SecretKeySpec(derivedKey, "AES")
    }

    fun loadPublicKey(peerPublicKeyBytes: ByteArray): PublicKey {
        val kf = KeyFactory.getInstance("EC")
        // Input is treated as PEM only if it starts with the header after trimming; anything else
        // is parsed directly as DER.
        val spec = if (String(peerPublicKeyBytes, Charsets.US_ASCII).trim().startsWith("-----BEGIN PUBLIC KEY-----")) {
            val pemStr = String(peerPublicKeyBytes, Charsets.US_ASCII).trim()
            // Header and footer lines are dropped and the rest joined; trim also removes a
            // trailing carriage return from CRLF text.
            val base64 = pemStr.split("\n").filter { !it.startsWith("-----") }.joinToString("") { it.trim() }
            X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT))
        } else {
            X509EncodedKeySpec(peerPublicKeyBytes)
        }
        return kf.generatePublic(spec)
    }

    /**
     * Any failure, such as a malformed signature or a key of the wrong type, gives false instead
     * of an exception.
     */
    fun verifySignature(signature: ByteArray, data: ByteArray, publicKey: PublicKey): Boolean {
        return try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey)
            sig.update(data)
            sig.verify(signature)
        } catch (e: Exception) {
            false
        }
    }

    private fun hkdfExtractAndExpand(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        // Extract step: an empty salt is replaced by 32 zero bytes, the HMAC-SHA256 output length.
        hmac.init(SecretKeySpec(if (salt.isNotEmpty()) salt else ByteArray(32), "HmacSHA256"))
        val prk = hmac.doFinal(ikm)
        val output = ByteArray(length)
        hmac.init(SecretKeySpec(prk, "HmacSHA256"))
        var t = ByteArray(0)
        var outOffset = 0
        var remaining = length
        // Each block is HMAC of the previous block, info and a counter starting at 1; for length
        // 32 the loop runs once, and length 40 would copy 32 bytes then 8.
        var counter = 1.toByte()
        while (remaining > 0) {
            hmac.update(t)
            hmac.update(info)
            hmac.update(counter)
            t = hmac.doFinal()
            val copyLen = minOf(remaining, t.size)
            System.arraycopy(t, 0, output, outOffset, copyLen)
            outOffset += copyLen
            remaining -= copyLen
            counter++
        }
        return output
    }

    fun encrypt(data: ByteArray): ByteArray {
        val key = sessionKey ?: throw IllegalStateException("Session key not derived")
        // Uses a new Cipher on each call, not the thread-local one.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12)
        // The IV is random because no sequence number is involved; the output is the IV (12),
        // ciphertext and a 16-byte tag, so 100 input bytes give 128.
        SecureRandom().nextBytes(iv)
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)
        val ciphertext = cipher.doFinal(data)
        return ByteArray(iv.size + ciphertext.size).also {
            System.arraycopy(iv, 0, it, 0, iv.size)
            System.arraycopy(ciphertext, 0, it, iv.size, ciphertext.size)
        }
    }

    fun decrypt(data: ByteArray): ByteArray? {
        val key = sessionKey ?: throw IllegalStateException("Session key not derived")
        // 28 is the 12-byte IV plus the 16-byte tag, the size of an empty plaintext; anything
        // shorter cannot be valid.
        if (data.size < 28) return null
        return try {
            val iv = Arrays.copyOfRange(data, 0, 12)
            val ciphertext = Arrays.copyOfRange(data, 12, data.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            null
        }
    }

    // Write a 64-bit big-endian sequence number into a pre-allocated nonce buffer.
    private fun makeNonce(seq: Long, buffer: ByteArray) {
        // The first four bytes stay zero and the sequence number fills the last eight; seq 1 gives
        // eleven zero bytes followed by 0x01.
        buffer[0] = 0; buffer[1] = 0; buffer[2] = 0; buffer[3] = 0
        buffer[4] = (seq ushr 56).toByte(); buffer[5] = (seq ushr 48).toByte()
        buffer[6] = (seq ushr 40).toByte(); buffer[7] = (seq ushr 32).toByte()
        buffer[8] = (seq ushr 24).toByte(); buffer[9] = (seq ushr 16).toByte()
        buffer[10] = (seq ushr 8).toByte(); buffer[11] = seq.toByte()
    }

    /**
     * Returns ciphertext plus the 16-byte tag with no IV; the receiver must call decryptWithSeq
     * with the same seq, and a seq must not repeat under one key.
     */
    fun encryptWithSeq(data: ByteArray, seq: Long): ByteArray {
        val key = sessionKey ?: throw IllegalStateException("Session key not derived")
        val iv = ByteArray(12)
        makeNonce(seq, iv)
        val cipher = encryptCipherLocal.get()
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(data)
    }

    /**
     * Writes into output at outputOffset and returns the byte count, inputLen + 16; output needs
     * that much room past the offset or doFinal throws.
     */
    fun encryptWithSeq(input: ByteArray, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int, seq: Long): Int {
        val key = sessionKey ?: throw IllegalStateException("Session key not derived")
        val iv = ByteArray(12)
        makeNonce(seq, iv)
        val cipher = encryptCipherLocal.get()
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset)
    }

    /**
     * Returns null on a tag mismatch or any other error.
     */
    fun decryptWithSeq(data: ByteArray, seq: Long): ByteArray? {
        val key = sessionKey ?: throw IllegalStateException("Session key not derived")
        return try {
            val iv = ByteArray(12)
            makeNonce(seq, iv)
            val cipher = decryptCipherLocal.get()
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.doFinal(data)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Unlike the array form, errors propagate, including a failed tag check; on success it returns
     * the plaintext length, inputLen - 16.
     */
    fun decryptWithSeq(input: ByteArray, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int, seq: Long): Int {
        val key = sessionKey ?: throw IllegalStateException("Session key not derived")
        val iv = ByteArray(12)
        makeNonce(seq, iv)
        val cipher = decryptCipherLocal.get()
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset)
    }
}
