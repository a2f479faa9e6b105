/*
 * Wraps a prior comparator and breaks its ties by display name in ascending order, ignoring case.
 */
package com.jalnevia.aethergate

import java.util.Locale

class AetherSurfaceStateStoreRankedForSelectionInlinedThenByClosure<T>(private val comparator: Comparator<AetherLocationChoice>) : Comparator<AetherLocationChoice> {
    override fun compare(a: AetherLocationChoice, b: AetherLocationChoice): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Lowercasing with Locale.US keeps the order the same on any device locale; for example,
        // "beta" and "Alpha" compare as "alpha" before "beta".
        return compareValues(a.displayName.lowercase(Locale.US), b.displayName.lowercase(Locale.US))
    }
}
