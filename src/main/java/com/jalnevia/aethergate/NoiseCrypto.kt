/*
 * Generates an X25519 key pair, or a secp256r1 EC pair when X25519 fails.
 */
package com.jalnevia.aethergate

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

class NoiseCrypto {
    fun generateKeyPair(): KeyPair {
        return try {
            val kpg = KeyPairGenerator.getInstance("X25519")
            kpg.generateKeyPair()
        } catch (_: Exception) {
            // Any exception from the first attempt leads here; failures of this fallback reach the
            // caller.
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            kpg.generateKeyPair()
        }
    }
}
