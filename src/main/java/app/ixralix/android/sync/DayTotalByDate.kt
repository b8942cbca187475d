package app.ixralix.android.sync

/**
 * Orders one type's day totals ascending by [DayTotal.date].
 */
private class DayTotalByDate : Comparator<DayTotal> {
    /**
     * Equal dates compare as 0, so only the date decides order.
     */
    override fun compare(a: DayTotal, b: DayTotal) = compareValues(a.date, b.date)
}
