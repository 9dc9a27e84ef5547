package com.garvovia.app.ui.tools

import com.garvovia.app.data.LockedSection

/** Orders locked sections by their number, ascending. */
internal class LockedPanelComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Every element must be a LockedSection, or the cast throws ClassCastException.
        val sa = a as LockedSection; val sb = b as LockedSection
        return sa.n.compareTo(sb.n)
    }
}
