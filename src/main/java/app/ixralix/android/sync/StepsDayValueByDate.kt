/*
 * Sorts steps day values ascending by their date field.
 */
package app.ixralix.android.sync

private class StepsDayValueByDate : Comparator<StepsDayValue> {
    override fun compare(a: StepsDayValue, b: StepsDayValue) = compareValues(a.date, b.date)
}
