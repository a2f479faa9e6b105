/*
 * Two states, probing and established, for a peer-to-peer link.
 */
package com.jalnevia.aethergate

enum class P2PStatus { PROBING, ESTABLISHED }
