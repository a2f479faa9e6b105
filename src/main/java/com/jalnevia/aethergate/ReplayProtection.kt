package com.jalnevia.aethergate

import java.util.BitSet

/**
 * Replay protection using sliding window algorithm.
 */
class ReplayProtection(
    private val windowSize: Int = 2048
) {
    private var maxSeq: Long = 0
    private val window = BitSet(windowSize)

    /**
     * Check if sequence number is valid and update window.
     * Returns true if packet should be accepted, false if replay/duplicate.
     */
    @Synchronized
    fun checkAndUpdate(seq: Long): Boolean {
        if (seq > maxSeq) {
            val diff = seq - maxSeq
            if (diff >= windowSize) {
                // Far jump forward - clear window
                window.clear()
            } else {
                // Advance window
                for (i in 1..diff) {
                    val bit = ((maxSeq + i) % windowSize).toInt()
                    window.clear(bit)
                }
            }
            maxSeq = seq
            val idx = (seq % windowSize).toInt()
            window.set(idx)
            return true
        } else if (maxSeq - seq >= windowSize) {
            // Too old - outside window
            return false
        } else {
            // Within window - check duplicate
            val idx = (seq % windowSize).toInt()
            if (window.get(idx)) {
                return false // Duplicate
            }
            window.set(idx)
            return true
        }
    }

    @Synchronized
    fun reset() {
        maxSeq = 0
        window.clear()
    }
}
