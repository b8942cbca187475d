package app.ixralix.android.sync

/**
 * One change consumed by an incremental sync.
 */
sealed interface RecordChange {
    /** A mapped record, ready to ingest. */
    data class Upserted(val entry: SyncEntry) : RecordChange

    /** A deleted record. */
    data class Deleted(val id: String) : RecordChange

    /** Something changed, without a mapped record to tell what. Kept apart
     *  from [Deleted]: it is not evidence that anything is gone. */
    data object Touched : RecordChange

    /** A heart-rate record's samples, already grouped into one series, or null
     *  when no series could be built. */
    data class UpsertedHeartRate(val id: String, val series: HeartRateSeries?) : RecordChange
}
