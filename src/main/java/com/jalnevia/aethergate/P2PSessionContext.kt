/*
 * Holds per-peer crypto session state; lastRxTime is volatile so writes show across threads.
 */
package com.jalnevia.aethergate

data class P2PSessionContext(
    val session: CryptoSession,
    var sendSeq: Long = 0,
    val replayWindow: ReplayProtection = ReplayProtection(),
    var status: P2PStatus = P2PStatus.PROBING,
    @Volatile var lastRxTime: Long = System.currentTimeMillis()
)
