/*
 * Orders items by a wrapped comparator, breaking its ties by display name regardless of case.
 */
package com.jalnevia.aethergate

import java.util.Locale

class MainActivityRankedLocationOptionsInlinedThenByClosure<T>(
    private val thenByComparator: Comparator<in T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = thenByComparator.compare(a, b)
        // Reaching here requires both items to be MainActivity.LocationOption, or the casts below
        // throw.
        if (previous != 0) return previous
        // Ties fall back to a case-insensitive comparison of the display name.
        return compareValues(
            (a as MainActivity.LocationOption).displayName.lowercase(Locale.US),
            (b as MainActivity.LocationOption).displayName.lowercase(Locale.US)
        )
    }
}
