/*
 * Orders LockedSection values by ascending n, delegating to Kotlin's compareValues.
 */
package com.garvovia.app.ui.tools

import com.garvovia.app.data.LockedSection

internal class LockedSectionComparator : Comparator<LockedSection> {
    override fun compare(a: LockedSection, b: LockedSection) =
        compareValues(a.n, b.n)
}
