/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package com.jalnevia.aethergate

internal object AetherClientPublicKeyFingerprintHexClosure : (Byte) -> CharSequence {
    override fun invoke(
        byte: Byte,
    ): CharSequence = "%02x".format(byte)
}
