/*
 * Orders values with the given comparator first, then breaks ties by recommendation score.
 */
package com.jalnevia.aethergate

class MainActivityRankedLocationOptionsInlinedThenByDescendingClosure<T>(
    private val thenByDescendingComparator: Comparator<in T>,
    private val activity: MainActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = thenByDescendingComparator.compare(a, b)
        // A nonzero result from the delegate comparator decides the order, and the score is never
        // consulted. When the delegate returns zero, the scores are passed as b then a to get
        // descending order. For example, if a scores 5 and b scores 8, the result is positive, so
        // b sorts first. Any T that is not a LocationOption makes the cast throw.
        if (previous != 0) return previous
        // Ties fall back to the recommendation score, highest first.
        return compareValues(
            activity.recommendationScore(b as MainActivity.LocationOption),
            activity.recommendationScore(a as MainActivity.LocationOption)
        )
    }
}
