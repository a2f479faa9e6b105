package com.jalnevia.aethergate

import java.util.Locale

data class AetherLocationChoice(
    val locationId: String,
    val displayName: String,
    val region: String,
    val cellId: String,
    val residencyClass: String,
    val jurisdictionLabel: String,
    val operatorLabel: String,
    val publicHost: String,
    val vpnPort: Int,
    val status: String,
    val loadPercent: Int,
    val selectionPolicy: String,
    val transportCapabilities: Set<String>,
) {
    // Available and degraded locations take new sessions; maintenance and offline ones do not.
    fun isSelectable(): Boolean = availabilityRank() >= 2

    fun availabilityRank(): Int = when (status.lowercase(Locale.US)) {
        "available" -> 3
        "degraded" -> 2
        "maintenance" -> 1
        else -> 0
    }

    fun selectionPriority(): Int = when (selectionPolicy.lowercase(Locale.US)) {
        "recommended" -> 2
        "public" -> 1
        else -> 0
    }

    // Same order as rankedForSelection: availability, then policy, then the lighter load.
    fun recommendationScore(): Int =
        availabilityRank() * 1000 + selectionPriority() * 200 + (100 - loadPercent.coerceIn(0, 100))
}
