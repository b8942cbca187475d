package app.ixralix.android.sync

// Result of reading changes: a page or an expired-token signal.
sealed interface ChangesRead {
    data object TokenExpired : ChangesRead
    data class Page(val changes: List<RecordChange>, val nextToken: String, val hasMore: Boolean) : ChangesRead {
        /**
         * Leaves nextToken out, printing only the change count and hasMore.
         */
        override fun toString(): String = "Page(changes=${changes.size}, hasMore=$hasMore)"
    }
}
