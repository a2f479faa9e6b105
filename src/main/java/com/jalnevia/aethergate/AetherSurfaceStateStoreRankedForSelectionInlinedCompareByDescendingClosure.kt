/*
 * Orders choices so selectable ones come first, since b's flag is compared against a's and false
 * sorts below true.
 */
package com.jalnevia.aethergate

class AetherSurfaceStateStoreRankedForSelectionInlinedCompareByDescendingClosure<T> : Comparator<AetherLocationChoice> {
    override fun compare(a: AetherLocationChoice, b: AetherLocationChoice): Int = compareValues(b.isSelectable(), a.isSelectable())
}
