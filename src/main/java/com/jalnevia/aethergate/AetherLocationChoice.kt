package com.jalnevia.aethergate

// SKELETON: replaced by the real implementation (issue 7).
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
    fun isSelectable(): Boolean = TODO()
    fun availabilityRank(): Int = TODO()
    fun selectionPriority(): Int = TODO()
    fun recommendationScore(): Int = TODO()
}
