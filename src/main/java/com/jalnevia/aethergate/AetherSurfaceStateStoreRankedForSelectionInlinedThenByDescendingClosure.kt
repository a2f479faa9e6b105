/*
 * Wraps a prior comparator and breaks its ties by recommendation score in descending order.
 */
package com.jalnevia.aethergate

class AetherSurfaceStateStoreRankedForSelectionInlinedThenByDescendingClosure<T>(private val comparator: Comparator<AetherLocationChoice>) : Comparator<AetherLocationChoice> {
    override fun compare(a: AetherLocationChoice, b: AetherLocationChoice): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // The arguments are swapped so that higher scores sort first; for example, scores 5 and 3
        // put 5 ahead.
        return compareValues(b.recommendationScore(), a.recommendationScore())
    }
}
